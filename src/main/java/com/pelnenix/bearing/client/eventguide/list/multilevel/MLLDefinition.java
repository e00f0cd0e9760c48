package com.pelnenix.bearing.client.eventguide.list.multilevel;

/**
 * The page of a multilevel list to query: the row offset of its first row.
 */
public class MLLDefinition
{
    private final int offset;

    public MLLDefinition(int offset)
    {
        this.offset = offset;
    }

    public int getOffset()
    {
        return offset;
    }
}
