package com.pelnenix.bearing.client.model.formatter;

import android.text.TextUtils;

import com.pelnenix.bearing.client.model.Person;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns a person's stored details into display text.
 */
public final class InformationFormatter
{
    private InformationFormatter()
    {
    }

    /**
     * The postal address on up to four lines (street, second street line, "city, state postal
     * code", country), leaving out empty parts; "" when there is none.
     */
    public static String formatAddress(Person person)
    {
        List<String> lines = new ArrayList<String>();
        addIfPresent(lines, person.getAddress1());
        addIfPresent(lines, person.getAddress2());

        String cityLine = person.getCity() == null ? "" : person.getCity().trim();
        String stateAndCode = join(person.getState(), person.getPostalCode());
        if (!cityLine.isEmpty() && !stateAndCode.isEmpty())
        {
            cityLine = cityLine + ", " + stateAndCode;
        }
        else if (cityLine.isEmpty())
        {
            cityLine = stateAndCode;
        }
        addIfPresent(lines, cityLine);
        addIfPresent(lines, person.getCountry());
        return TextUtils.join("\n", lines);
    }

    private static String join(String first, String second)
    {
        List<String> parts = new ArrayList<String>();
        addIfPresent(parts, first);
        addIfPresent(parts, second);
        return TextUtils.join(" ", parts);
    }

    private static void addIfPresent(List<String> lines, String value)
    {
        if (!TextUtils.isEmpty(value) && !value.trim().isEmpty())
        {
            lines.add(value.trim());
        }
    }
}
