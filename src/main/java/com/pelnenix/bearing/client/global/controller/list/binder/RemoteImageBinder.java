package com.pelnenix.bearing.client.global.controller.list.binder;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ListLoadable;

import org.json.JSONObject;

/**
 * Image binder for JSON rows: the row's image is the event asset at the value of the path key,
 * downloaded from the value of the URL key when it is not on the device.
 */
public class RemoteImageBinder extends ImageBinder
{
    private final String pathKey;
    private final String urlKey;

    public RemoteImageBinder(int imageViewId, String pathKey, String urlKey)
    {
        super(imageViewId);
        this.pathKey = pathKey;
        this.urlKey = urlKey;
    }

    @Override
    public ILoadable getLoadable(Object item)
    {
        if (!(item instanceof JSONObject))
            return null;
        JSONObject row = (JSONObject) item;
        String path = row.isNull(pathKey) ? "" : row.optString(pathKey);
        String url = row.isNull(urlKey) ? "" : row.optString(urlKey);
        if (path.isEmpty() && url.isEmpty())
            return null;
        return new ListLoadable(path.isEmpty() ? null : path, url.isEmpty() ? null : url, DBContext.DBContextType.EVENT, false);
    }
}
