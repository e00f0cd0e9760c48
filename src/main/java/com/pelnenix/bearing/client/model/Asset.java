package com.pelnenix.bearing.client.model;

import android.os.Parcelable;

import java.util.List;

/**
 * A file attached to an entity (image, document...): one row of the event's assets table. The
 * asset type says what it is: "IMAGE_MAIN" (the entity's picture), "IMAGE_DETAIL" (its photo
 * gallery), "IMAGE_USER" (a photo a user shared), "DOCUMENT" and so on.
 */
public class Asset extends SyncObject
{
    public static final Parcelable.Creator<Asset> CREATOR = SyncObject.creatorFor(Asset.class);

    public String getAssetType()
    {
        return getString("asset_type");
    }

    public void setAssetType(String assetType)
    {
        setValue("asset_type", assetType);
    }

    /**
     * The path of the downloaded file, relative to the event's asset directory.
     */
    public String getAssetPath()
    {
        return getString("asset_path");
    }

    public void setAssetPath(String assetPath)
    {
        setValue("asset_path", assetPath);
    }

    public String getAssetUrl()
    {
        return getString("asset_url");
    }

    public void setAssetUrl(String assetUrl)
    {
        setValue("asset_url", assetUrl);
    }

    public String getThumbnailUrl()
    {
        return getString("thumbnail_url");
    }

    public String getCaption()
    {
        return getString("caption");
    }

    public String getEntityTableName()
    {
        return getString("entity_table_name");
    }

    static Asset mainImageFor(SyncObject entity)
    {
        List<Asset> assets = assetsFor(entity, "asset_type = 'IMAGE_MAIN'");
        return assets.isEmpty() ? null : assets.get(0);
    }

    static List<Asset> detailImagesFor(SyncObject entity)
    {
        return assetsFor(entity, "asset_type = 'IMAGE_DETAIL'");
    }

    /**
     * Every attachment that is not an image.
     */
    static List<Asset> documentsFor(SyncObject entity)
    {
        return assetsFor(entity, "IFNULL(asset_type, '') NOT LIKE 'IMAGE%'");
    }

    private static List<Asset> assetsFor(SyncObject entity, String typeCondition)
    {
        return SyncObject.findByCriteria(Asset.class,
                "entity_table_name = ? AND entity_record_oid = ? AND " + typeCondition,
                new String[]{entity.getTableName(), entity.getOid()}, "sequence_number ASC");
    }
}
