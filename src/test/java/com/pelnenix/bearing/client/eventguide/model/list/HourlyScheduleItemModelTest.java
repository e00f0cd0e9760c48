/*
 * Tests HourlyScheduleItemModel, which splits one day of My Schedule into hours. The model's
 * positions alternate between an hour header and that hour's slot, so there are 48 positions. item
 * saves schedule items with times read in the event's time zone. slot reads the names in one
 * hour's slot. The test also writes the loaded model to a Parcel and reads it back.
 */
package com.pelnenix.bearing.client.eventguide.model.list;

import android.os.Parcel;

import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.testing.AppHost;
import com.pelnenix.testing.AppTest;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * My Schedule's day by the hour: items go to the slot of their start hour in the event's time zone,
 * deleted items and other days are left out, and a model restored from its saved state still
 * shows its items.
 */
public class HourlyScheduleItemModelTest extends AppTest
{
    /**
     * Times are parsed in the selected event's time zone, so "08:45" means 08:45 at the event. The
     * item is saved with the given status, which decides whether the model shows it.
     */
    private static ScheduleItem item(String name, String start, String end, ScheduleItem.Status status) throws Exception
    {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        format.setTimeZone(Event.getSelectedEventTimeZone());
        ScheduleItem item = new ScheduleItem();
        item.setName(name);
        item.setDate("start_datetime", format.parse(start), Event.getSelectedEventTimeZone());
        item.setDate("end_datetime", format.parse(end), Event.getSelectedEventTimeZone());
        item.saveWithStatus(status);
        return item;
    }

    private static String slot(HourlyScheduleItemModel model, int hour)
    {
        StringBuilder names = new StringBuilder();
        // Headers are at even positions and slots at odd ones, so hour h is at position 2h + 1.
        // For example, 8 AM's slot is at position 17.
        for (ScheduleItem item : ((HourlyScheduleItemModel.HourSlot) model.getItem(hour * 2 + 1)).getItems())
        {
            names.append(item.getString("name")).append(";");
        }
        return names.toString();
    }

    @Test
    public void itemsGoToTheSlotOfTheirStartHour() throws Exception
    {
        AppHost.openGuide("EVBUNDLE01");
        item("Breakfast", "2031-05-12 08:45", "2031-05-12 09:30", ScheduleItem.Status.added);
        item("Late call", "2031-05-12 23:30", "2031-05-12 23:59", ScheduleItem.Status.updated);
        item("Cancelled", "2031-05-12 08:00", "2031-05-12 08:30", ScheduleItem.Status.deleted);
        item("Next day", "2031-05-13 08:15", "2031-05-13 08:30", ScheduleItem.Status.added);

        HourlyScheduleItemModel model = new HourlyScheduleItemModel();
        model.setQuery("2031-05-12");
        model.loadWithMore(false);
        // The 48 positions are 24 headers plus 24 slots.
        assertEquals(48, model.getCount());
        // Position 16 is the header for hour 8. Position 17 is its slot and has no header text.
        assertEquals("8 AM", model.getHeaderStringForPosition(16));
        assertEquals(null, model.getHeaderStringForPosition(17));
        assertEquals("Breakfast;", slot(model, 8));
        // Breakfast runs until 09:30 but goes only into the slot of its start hour, so the 9 AM
        // slot stays empty.
        assertEquals("", slot(model, 9));
        // An updated item is shown like an added one. The item at 23:30 lands in the last slot.
        assertEquals("Late call;", slot(model, 23));

        Parcel parcel = Parcel.obtain();
        model.writeToParcel(parcel, 0);
        // The position must go back to 0 before reading, or createFromParcel would start at the
        // end of the written data.
        parcel.setDataPosition(0);
        HourlyScheduleItemModel restored = HourlyScheduleItemModel.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertTrue(restored.isLoaded());
        assertEquals("Breakfast;", slot(restored, 8));
        // Only Breakfast and Late call remain: the deleted item and the next day's item are left
        // out, so the data holds 2.
        assertEquals(2, restored.getData().size());
    }
}
