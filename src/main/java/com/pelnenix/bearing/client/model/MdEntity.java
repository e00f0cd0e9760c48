package com.pelnenix.bearing.client.model;

import com.pelnenix.bearing.client.annotation.DBContext;

/**
 * One row of md_entities: which model class stands for which table.
 */
@DBContext(DBContext.DBContextType.APP)
public class MdEntity extends SyncObject
{
    public String getModelClassBaseName()
    {
        return getString("model_class_base_name");
    }
}
