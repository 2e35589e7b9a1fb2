/*
 * Holds the webhooks array that is stored as JSON; a null array after loading is treated as no
 * configuration.
 */
package com.galroto.ee.webhooks;

public class WebhooksConfiguration {
	
	private Webhook[] webhooks;
	
	public WebhooksConfiguration(Webhook[] webhooks) {
		this.webhooks = webhooks;
	}

	public Webhook[] getWebhooks() {
		return webhooks;
	}

	public void setWebhooks(Webhook[] webhooks) {
		this.webhooks = webhooks;
	}
}
