/*
 * The private constructor and the two factories keep the two kinds apart: a header always has null
 * data and an item always has a null title, so callers check getListItemType before reading
 * either.
 */
package com.pelnenix.bearing.client.eventguide.model.list;

/**
 * A row of a sectioned list: a section header with its title, or an item with its data.
 */
public class ListItem<T>
{
    public enum ListItemType
    {
        SECTION_HEADER, ITEM
    }

    private final ListItemType listItemType;
    private final T data;
    private final String title;

    private ListItem(ListItemType listItemType, T data, String title)
    {
        this.listItemType = listItemType;
        this.data = data;
        this.title = title;
    }

    public static <T> ListItem<T> header(String title)
    {
        return new ListItem<T>(ListItemType.SECTION_HEADER, null, title);
    }

    public static <T> ListItem<T> item(T data)
    {
        return new ListItem<T>(ListItemType.ITEM, data, null);
    }

    public ListItemType getListItemType()
    {
        return listItemType;
    }

    public T getData()
    {
        return data;
    }

    public String getTitle()
    {
        return title;
    }
}
