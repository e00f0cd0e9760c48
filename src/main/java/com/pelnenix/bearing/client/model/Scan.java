package com.pelnenix.bearing.client.model;

/**
 * A badge scanned as a lead at the event. It is kept in the scans database until it has been
 * uploaded to the lead submit URL; the upload answer fills in the lead's name and organization.
 */
public class Scan
{
    private long id = -1L;
    private final String oid;
    private final String rawCode;
    private final String eventOid;
    private final String submitUrl;
    private String firstName;
    private String lastName;
    private String organizationName;
    private boolean uploaded;

    /**
     * @param rawCode   the scanned text
     * @param eventOid  the event it was scanned at
     * @param submitUrl where the lead is uploaded
     * @param oid       the lead's own oid
     */
    public Scan(String rawCode, String eventOid, String submitUrl, String oid)
    {
        this.rawCode = rawCode;
        this.eventOid = eventOid;
        this.submitUrl = submitUrl;
        this.oid = oid;
    }

    /**
     * The scans database row id; -1 until stored.
     */
    public long getId()
    {
        return id;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    public String getOid()
    {
        return oid;
    }

    public String getRawCode()
    {
        return rawCode;
    }

    public String getEventOid()
    {
        return eventOid;
    }

    public String getSubmitUrl()
    {
        return submitUrl;
    }

    public String getFirstName()
    {
        return firstName;
    }

    public void setFirstName(String firstName)
    {
        this.firstName = firstName;
    }

    public String getLastName()
    {
        return lastName;
    }

    public void setLastName(String lastName)
    {
        this.lastName = lastName;
    }

    public String getOrganizationName()
    {
        return organizationName;
    }

    public void setOrganizationName(String organizationName)
    {
        this.organizationName = organizationName;
    }

    public boolean isUploaded()
    {
        return uploaded;
    }

    public void setUploaded(boolean uploaded)
    {
        this.uploaded = uploaded;
    }
}
