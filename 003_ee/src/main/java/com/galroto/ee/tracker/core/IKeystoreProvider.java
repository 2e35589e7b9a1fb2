package com.galroto.ee.tracker.core;

public interface IKeystoreProvider {

    /**
     * Retrieves the keystore which should be used to trust SSL services. If none is available then a null value should
     * be returned.
     * 
     * @param filename the filename from which the keystore should be loaded.
     * @param password the password used to open and unlock the keystore.
     * @return a valid keystore.
     */
    public Keystore getKeystore(String filename, String password);
}
