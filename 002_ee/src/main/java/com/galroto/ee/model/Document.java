/*
 * Represents a document-manager document. Its core attributes, such as id, name, description,
 * filename, size, lock state and status, are kept in the key/value store inherited from FolderItem
 * under fixed keys. Authorship, dates, lock owner, comment, file path, version and tag ids are
 * kept in plain fields. The constructor writes id and name through the overriding setters, so
 * getId, getName and isNew all read the store. clone rebuilds a Document from both places, so the
 * copy carries the plain fields, every store entry and its own tag set.
 */
package com.galroto.ee.model;

import com.galroto.teamforge.api.FieldValues;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;

public class Document extends FolderItem {
	private String comment;
	private String filePath;
	private String lastEditedBy;
	private Date dateLastEdited;
	private String createdBy;
	private Date dateCreated;
	private String lockedBy;
	/**
	 * Null when the document has no tags. setTagIds keeps this field either null or a non-empty
	 * HashSet that the document owns.
	 */
	private Collection<String> tagIds;
	/**
	 * A plain field kept apart from the currentversion entry in the store; clone copies both.
	 */
	private int version;

	/**
	 * setId and setName write the store, so the id and name can be read at once through getId and
	 * getName.
	 */
	public Document(String id, String name) {
		super();
		
		setId(id);
		setName(name);
	}

	/**
	 * The stored value is cast and unboxed, so a null entry throws NullPointerException here. The
	 * same holds for getSize and the three boolean getters.
	 */
	public int getCurrentVersion(){
			return (Integer) super.getFieldValue("com.galroto.desktop.ee.docman.document.currentversion");
	}

	public String getDescription(){
			return (String) super.getFieldValue("com.galroto.desktop.ee.docman.document.description");
	}

	public String getFilename(){
			return (String) super.getFieldValue("com.galroto.desktop.ee.docman.document.filename");
	}

	public FieldValues getFlexFields(){
			return (FieldValues) super.getFieldValue("com.galroto.desktop.ee.docman.document.flexfields");
	}

	public String getId(){
			return (String) super.getFieldValue("com.galroto.desktop.ee.docman.document.id");
	}

	public String getMimeType(){
			return (String) super.getFieldValue("com.galroto.desktop.ee.docman.document.mimetype");
	}

	public String getName(){
			return (String) super.getFieldValue("com.galroto.desktop.ee.docman.document.name");
	}

	public long getSize(){
			return (Long) super.getFieldValue("com.galroto.desktop.ee.docman.document.size");
	}

	public String getStatus(){
			return (String) super.getFieldValue("com.galroto.desktop.ee.docman.document.status");
	}

	public boolean isAllowForceUnlock(){
			return (Boolean) super.getFieldValue("com.galroto.desktop.ee.docman.document.allowForceUnlock");
	}

	public boolean isDownloadRestricted(){
		return (Boolean) super.getFieldValue("com.galroto.desktop.ee.docman.document.downloadRestricted");
	}

	public boolean isLocked(){
			return (Boolean) super.getFieldValue("com.galroto.desktop.ee.docman.document.locked");
	}
	
	public void setAllowForceUnlock(boolean allow){
			super.setFieldValue("com.galroto.desktop.ee.docman.document.allowForceUnlock", allow);
	}

	public void setCurrentVersion(int currentVersion){
			super.setFieldValue("com.galroto.desktop.ee.docman.document.currentversion", currentVersion);
	}

	public void setDescription(String description){
			super.setFieldValue("com.galroto.desktop.ee.docman.document.description", description);
	}

	public void setDownloadRestricted(boolean restrict){
			super.setFieldValue("com.galroto.desktop.ee.docman.document.downloadRestricted", restrict);
	}

	public void setFilename(String filename){
			super.setFieldValue("com.galroto.desktop.ee.docman.document.filename", filename);
	}

	public void setFlexFields(FieldValues flexFields){
			super.setFieldValue("com.galroto.desktop.ee.docman.document.flexfields", flexFields);
	}

	public void setId(String id){
			super.setFieldValue("com.galroto.desktop.ee.docman.document.id", id);
	}

	public void setLocked(boolean locked){
			super.setFieldValue("com.galroto.desktop.ee.docman.document.locked", locked);
	}

	public void setMimeType(String mimeType){
			super.setFieldValue("com.galroto.desktop.ee.docman.document.mimetype", mimeType);
	}

	public void setName(String name){
			super.setFieldValue("com.galroto.desktop.ee.docman.document.name", name);
	}

	public void setSize(long size){
			super.setFieldValue("com.galroto.desktop.ee.docman.document.size", size);
	}

	public void setStatus(String status){
			super.setFieldValue("com.galroto.desktop.ee.docman.document.status", status);
	}
	
	/**
	 * A document counts as new only while its id entry is null. Since the constructor stores its
	 * id argument, building with a null id gives a new document.
	 */
	public boolean isNew() {
		if (getId() == null) {
			return true;
		} else {
			return false;
		}
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getLastEditedBy() {
		return lastEditedBy;
	}

	public void setLastEditedBy(String lastEditedBy) {
		this.lastEditedBy = lastEditedBy;
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}

	public Date getDateLastEdited() {
		return dateLastEdited;
	}

	public void setDateLastEdited(Date dateLastEdited) {
		this.dateLastEdited = dateLastEdited;
	}

	public Date getDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}

	public String getLockedBy() {
		return lockedBy;
	}

	public void setLockedBy(String lockedBy) {
		this.lockedBy = lockedBy;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}
	
	/**
	 * Returns a read-only view of the current set, or an empty set when none is held, so tags can
	 * be changed only through setTagIds.
	 */
	public Collection<String> getTagIds() {
		
		return tagIds == null ? Collections.EMPTY_SET :
				Collections.unmodifiableCollection(tagIds);
	}
	
	/**
	 * Replaces rather than merges. Null or empty input drops the set; otherwise the old contents
	 * are cleared and the given ids are copied in. The copy goes into a HashSet, so duplicates
	 * collapse: ["a", "a", "b"] leaves two ids. Later changes to the caller's collection do not
	 * reach this document.
	 */
	public void setTagIds(Collection<String> tagIds) {
		
		if (tagIds == null || tagIds.isEmpty()) {
			if (this.tagIds != null) {
				this.tagIds.clear();
				this.tagIds = null;
			}
		} else {
			if (this.tagIds != null) {
			    this.tagIds.clear();
			} else {
			    this.tagIds = new HashSet<String>();
			}
			this.tagIds.addAll(tagIds);
		}
	}
	
	/**
	 * Builds the copy through the constructor and setters. The plain Date fields are passed on as
	 * the same objects, not duplicates.
	 */
	@Override
	public Document clone() {
		
		Document cloned = new Document(getId(), getName());
		cloned.setComment(getComment());
		cloned.setCreatedBy(getCreatedBy());
		cloned.setDateCreated(getDateCreated());
		cloned.setDateLastEdited(getDateLastEdited());
		cloned.setFilePath(getFilePath());
		cloned.setLastEditedBy(getLastEditedBy());
		cloned.setLockedBy(getLockedBy());
		cloned.setVersion(getVersion());

		// Copies every key in the store. This rewrites id and name with the values the constructor
		// already set and brings over all other entries.
		for (String key : getFieldKeys()) {
			cloned.setFieldValue(key, getFieldValue(key));
		}
		
		// add tag ids
		cloned.setTagIds(getTagIds());
		return cloned;
	}
}
