/*
 * Checks how BookRecord splits a semicolon-separated line. Issue, service code and hours are
 * always present, while date and text are optional. Each field is trimmed, and an absent or blank
 * date comes back as null.
 */
package com.ralteno.turbo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class BookRecordTest {

    @Test
    public void parsesRequiredAndOptionalFields() {
        // With only three fields, both optional getters give null rather than an empty string.
        BookRecord three = new BookRecord("ABC-1;DEV;2");
        assertNull(three.getDate());
        assertNull(three.getText());

        BookRecord trimmed = new BookRecord(" ABC-2 ; DEV ; 1.5 ; 01.12.2026 ; Review ");
        assertEquals("ABC-2", trimmed.getIssueName());
        assertEquals("DEV", trimmed.getServiceCode());
        assertEquals("1.5", trimmed.getHours());
        assertEquals("01.12.2026", trimmed.getDate());
        assertEquals("Review", trimmed.getText());

        // A date of blanks only, or an empty date as below, still counts as a field, so the text
        // after it is read from the fifth position.
        BookRecord blankDate = new BookRecord("ABC-3;DEV;1;  ;Text");
        assertNull(blankDate.getDate());
        assertEquals("Text", blankDate.getText());

        BookRecord emptyDate = new BookRecord("ABC-4;DEV;1;;Text");
        assertNull(emptyDate.getDate());
        assertEquals("Text", emptyDate.getText());
    }

}
