package com.pelnenix.bearing.client.global.model.list;

/**
 * A model whose items include section headers. Header positions are ordinary item positions.
 */
public interface ISectionedModel extends IModel
{
    /**
     * @return the header title when the item at position is a section header, else null
     */
    String getHeaderStringForPosition(int position);
}
