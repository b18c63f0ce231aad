/*
 * Runs Booker against the HTTP server whose address is in the baseURL property of
 * turbo-bucher.properties in the working directory. Each booking is judged only by the lines that
 * server's /log page gains. Every test first notes the log length, acts, and then compares only
 * the tail added since. The server must therefore already be running, and tests that run at the
 * same time would mix their lines.
 */
package com.ralteno.turbo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

/** Books into the JIRA stand-in that stubs/run starts, and checks what arrived through its log page. */
public class BookerTest {

    /**
     * Uses the same dd.MM.yyyy pattern as the date the booking dialog fills in, which is what a
     * record without a date ends up booking.
     */
    private static final String TODAY = LocalDate.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));

    @Test(timeout = 120000)
    public void mainBooksTheRecordsOfAFile() throws Exception {
        File records = File.createTempFile("bookings", ".txt");
        records.deleteOnExit();
        // The empty line and the line starting with // are expected to be skipped, and the spaces
        // around TB-2's fields trimmed, as the expected log below shows.
        Files.write(records.toPath(), Arrays.asList("TB-1;DEV;2;01.12.2026;Code review", "", "// TB-9;DEV;8", "TB-2 ; OPS ; 1.5"));
        int start = log().size();
        Booker.main(new String[] { records.getPath() });
        // All records share one login and one logout. TB-2 gives no date or text, so it books
        // today's date with an empty text.
        assertEquals(Arrays.asList("login;demo", "booking;demo;TB-1;DEV;2;01.12.2026;Code review",
                "booking;demo;TB-2;OPS;1.5;" + TODAY + ";", "logout;demo"), logSince(start));
    }

    @Test(timeout = 120000)
    public void bookListBooksUnderTheGivenUser() throws Exception {
        int start = log().size();
        new Booker("demo", "secret").bookList(Arrays.asList("TB-3;OPS;3;02.12.2026"));
        assertEquals(Arrays.asList("login;demo", "booking;demo;TB-3;OPS;3;02.12.2026;", "logout;demo"),
                logSince(start));
    }

    @Test(timeout = 120000)
    public void bookListFailsOnAServiceCodeTheDialogDoesNotOffer() throws Exception {
        int start = log().size();
        Booker booker = new Booker("demo", "secret");
        // NONE is not among the service codes the dialog offers, so the booking throws. The log
        // then ends after the login, with neither a booking line nor a logout line.
        assertThrows(RuntimeException.class, () -> booker.bookList(Arrays.asList("TB-4;NONE;1")));
        assertEquals(Arrays.asList("login;demo"), logSince(start));
    }

    /**
     * Assumes the log only grows between the two reads, with start being the size read before the
     * action under test.
     */
    private static List<String> logSince(int start) throws IOException {
        List<String> lines = log();
        return lines.subList(start, lines.size());
    }

    private static List<String> log() throws IOException {
        Properties properties = new Properties();
        try (InputStream inputStream = new FileInputStream("turbo-bucher.properties")) {
            properties.load(inputStream);
        }
        // The properties file is read again on every call. split drops trailing empty strings, so
        // the final newline the page adds leaves no empty last entry, and an empty log gives size
        // 0.
        try (InputStream inputStream = new URL(properties.getProperty("baseURL") + "/log").openStream()) {
            return Arrays.asList(new String(inputStream.readAllBytes(), StandardCharsets.UTF_8).split("\n"));
        }
    }

}
