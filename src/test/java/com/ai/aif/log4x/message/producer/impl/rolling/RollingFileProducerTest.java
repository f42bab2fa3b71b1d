/*
 * Checks the daily rolling of the file producer. A message stamped one day later rolls the active
 * file into an archive. The archive is zipped when the pattern ends in .zip, and archives past
 * maxHistory are deleted. A failed rename leaves writing on the active file. The last test checks
 * the period that RollingCalendar derives from each date pattern, and the next date it yields.
 */
package com.ai.aif.log4x.message.producer.impl.rolling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ai.aif.log4x.Log4xManager;
import com.ai.aif.log4x.Log4xTestSupport;
import com.ai.aif.log4x.message.format.Log;
import com.ai.aif.log4x.util.RuntimeUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RollingFileProducerTest extends Log4xTestSupport {

    /**
     * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void fileRollsOverIntoZipAndOldArchivesGo() throws Exception {
        // With maxHistory set to 1 and a zip pattern, archives are compressed, and only the period
        // just before the newest one is kept.
        reconfigure("logEnabled: true\nproducerType: file\nfile:\n  dataDir: '" + tmp.getRoot() + "'\n"
                + "  maxHistory: 1\n  fileNamePattern: '%d{yyyy-MM-dd}.zip'\n");
        String server = RuntimeUtils.getCurrServerName();
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        long now = System.currentTimeMillis();
        // Seeded archives: yesterday's falls within maxHistory and must survive, while the one
        // from three days ago must be deleted.
        File yesterday = tmp.newFile(server + "." + day.format(new Date(now - DAY)) + ".log.zip");
        File threeDaysAgo = tmp.newFile(server + "." + day.format(new Date(now - 3 * DAY)) + ".log.zip");

        File active = new File(tmp.getRoot(), server + ".log");
        // After rollover, the active file holds only the message stamped tomorrow.
        assertEquals("{\"n\":2}" + System.lineSeparator(), writeTodayThenTomorrow(active, now));

        // The archive takes the server name, today's date and ".log", and the zip adds ".zip" to
        // that name.
        String archived = server + "." + day.format(new Date(now)) + ".log";
        File zip = new File(tmp.getRoot(), archived + ".zip");
        long deadline = System.currentTimeMillis() + 10000;
        // Zipping and cleanup can finish at different moments, so the loop waits for both: the zip
        // existing and the old archive gone.
        while ((!zip.exists() || threeDaysAgo.exists()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        try (ZipFile zipFile = new ZipFile(zip)) {
            ZipEntry entry = zipFile.entries().nextElement();
            assertEquals(archived, entry.getName());
            // The single entry in the zip is today's file, holding the first message.
            assertEquals("{\"n\":1}", new Scanner(zipFile.getInputStream(entry), "UTF-8").nextLine());
        }
        // Once it is zipped, the plain archive is deleted.
        assertFalse(new File(tmp.getRoot(), archived).exists());
        assertTrue(yesterday.exists());
        assertFalse(threeDaysAgo.exists());
    }

    @Test
    public void failedRolloverKeepsWritingToTheActiveFile() throws Exception {
        reconfigure("logEnabled: true\nproducerType: file\nfile:\n  dataDir: '" + tmp.getRoot() + "'\n");
        String server = RuntimeUtils.getCurrServerName();
        long now = System.currentTimeMillis();
        // the archive's name is taken by a folder that is not empty, so the rename fails
        tmp.newFolder(server + "." + new SimpleDateFormat("yyyy-MM-dd").format(new Date(now)) + ".log", "taken");
        File active = new File(tmp.getRoot(), server + ".log");
        // The rename failed, so both messages stay in the active file, in order.
        assertEquals("{\"n\":1}" + System.lineSeparator() + "{\"n\":2}" + System.lineSeparator(),
                writeTodayThenTomorrow(active, now));
    }

    /**
     * @return the active file's text, after {"n":1} now and, once it is there, {"n":2} a day later.
     */
    private static String writeTodayThenTomorrow(File active, long now) throws Exception {
        Log4xManager.client().writeLog(new Log("{\"n\":1}"));
        awaitFile(active, "{\"n\":1}");
        Log tomorrow = new Log("{\"n\":2}");
        // Rollover follows the message's own time, so stamping it a day ahead triggers it without
        // waiting.
        tomorrow.setMsgTime(now + DAY);
        Log4xManager.client().writeLog(tomorrow);
        return awaitFile(active, "{\"n\":2}");
    }

    @Test
    public void datePatternSetsThePeriod() {
        // For 13:45:30, the minute pattern rolls at 13:46, the hour pattern at 14:00, the day
        // pattern at midnight on the 11th, and the month pattern on 1 January 2027.
        Date now = new GregorianCalendar(2026, Calendar.DECEMBER, 10, 13, 45, 30).getTime();
        assertEquals(new GregorianCalendar(2026, Calendar.DECEMBER, 10, 13, 46).getTime(),
                new RollingCalendar("yyyy-MM-dd_HH-mm").getNextTriggeringDate(now));
        assertEquals(new GregorianCalendar(2026, Calendar.DECEMBER, 10, 14, 0).getTime(),
                new RollingCalendar("yyyyMMddHH").getNextTriggeringDate(now));
        assertEquals(new GregorianCalendar(2026, Calendar.DECEMBER, 11).getTime(),
                new RollingCalendar("yyyy-MM-dd").getNextTriggeringDate(now));
        assertEquals(new GregorianCalendar(2027, Calendar.JANUARY, 1).getTime(),
                new RollingCalendar("yyyy-MM").getNextTriggeringDate(now));
        // An offset of 0 gives the start of the current period, here 1 December.
        assertEquals(new GregorianCalendar(2026, Calendar.DECEMBER, 1).getTime(),
                new RollingCalendar("yyyy-MM").getRelativePeriod(now, 0));

        Calendar week = Calendar.getInstance();
        week.setTime(new RollingCalendar("yyyy-ww").getNextTriggeringDate(now));
        // A weekly pattern rolls on the locale's first day of the week, no more than seven days
        // ahead.
        assertEquals(week.getFirstDayOfWeek(), week.get(Calendar.DAY_OF_WEEK));
        assertTrue(week.getTimeInMillis() - now.getTime() <= 7 * DAY);

        // west of UTC, the epoch falls on the last day of 1969
        TimeZone zone = TimeZone.getDefault();
        // The default zone is switched to one west of UTC, and the month rollover must still land
        // on 1 January.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            assertEquals(new GregorianCalendar(2027, Calendar.JANUARY, 1).getTime(), new RollingCalendar("yyyy-MM")
                    .getNextTriggeringDate(new GregorianCalendar(2026, Calendar.DECEMBER, 10).getTime()));
        } finally {
            // Restores the zone so that later tests are not affected.
            TimeZone.setDefault(zone);
        }
    }
}
