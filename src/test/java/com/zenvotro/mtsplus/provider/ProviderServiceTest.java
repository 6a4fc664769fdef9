/*
 * Tests ProviderService from the watch side: the watch field connects to the service, sends a
 * request string on one channel and waits, up to a timeout, for the reply on another. Answers draw
 * on two sources: the master table unzipped into files/bin/Assets, and the Interest list in the
 * MS_009 preferences, which connect() fills before each test with the groups Mine and Chips.
 * Searches need the master file; the group list does not.
 */
package com.zenvotro.mtsplus.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.widget.TextView;

import com.hygood.mtsplus.R;
import com.samsung.android.sdk.accessory.f_2;
import com.zenvotro.mtsplus.support.PrefStore;
import com.zenvotro.mtsplus.widget.InterestWidget;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipInputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import updateserver.UpdateServer;

/** The watch (the accessory SDK stand-in's peer) asks ProviderService; master data from the update server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ProviderServiceTest {
    /**
     * Rows are tab-separated as market, code, full name, short name; Narae is under markets 009
     * and 005, and 005930 is also inside 1005930 under 002, so the searches show which rows a
     * market group admits.
     */
    private static final String ROWS = "001\t005930\tHanbit Electronics\tHanbit El\n"
            + "001\t000660\tDaon Semiconductor\tDaon Semi\n"
            + "009\t035720\tNarae Platform\tNarae\n"
            + "005\t900110\tNarae Biotech\tNarae Bio\n"
            + "002\t1005930\tHanbit Futures\tHanbit F\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final f_2 watch = new f_2();

    @Before
    public void connect() {
        // itemCodeMap is static, so it is cleared to keep names cached by an earlier test's widget
        // out of this one.
        InterestWidget.itemCodeMap.clear();
        PrefStore.getInstance(app, "MS_009").putString("Interest",
                "[[\"Mine\",[[\"005930\",\"001\"],[\"035720\",\"009\"]]],[\"Chips\",[[\"000660\",\"001\"]]]]");
        assertTrue(watch.connect(Robolectric.setupService(ProviderService.class)));
    }

    /** master.zip from the update server stand-in, unzipped where the update puts it */
    private File installMaster() throws Exception {
        // Writes ROWS as master/1/master.tsv in the server's root, downloads master.zip and copies
        // only its first entry into bin/Assets under that entry's name; the file is returned so a
        // test can delete it.
        File dir = new File(tmp.getRoot(), "master/1");
        dir.mkdirs();
        Files.write(new File(dir, "master.tsv").toPath(), ROWS.getBytes(StandardCharsets.UTF_8));
        File assets = new File(app.getFilesDir(), "bin/Assets");
        assets.mkdirs();
        try (UpdateServer server = new UpdateServer(tmp.getRoot(), 0, "3.32.0");
                ZipInputStream zip = new ZipInputStream(new URL(server.baseUrl() + "/upload/master/master.zip").openStream())) {
            File master = new File(assets, zip.getNextEntry().getName());
            Files.copy(zip, master.toPath());
            return master;
        }
    }

    private String ask(String request) throws Exception {
        watch.send(104, request.getBytes());
        // Null when no reply comes within 5000 ms.
        byte[] reply = watch.receive(111, 5000);
        return reply == null ? null : new String(reply);
    }

    @Test
    public void searchByCodeAnswersRowsOfTheMarketGroup() throws Exception {
        installMaster();
        assertEquals("[{\"market\":\"001\",\"scode\":\"005930\",\"fname\":\"Hanbit Electronics\",\"sname\":\"Hanbit El\"}]",
                ask("2005930"));
    }

    @Test
    public void searchByNameAnswersRowsOfTheMarketGroup() throws Exception {
        installMaster();
        assertEquals("[{\"market\":\"005\",\"scode\":\"900110\",\"fname\":\"Narae Biotech\",\"sname\":\"Narae Bio\"}]",
                ask("201Narae"));
    }

    @Test
    public void watchListItemsComeFromInterestWidget() throws Exception {
        File master = installMaster();
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        int id = shadowOf(manager).createWidget(InterestWidget.class, R.layout.widget_interest);
        assertEquals("Hanbit Electronics\nNarae Platform\nDaon Semiconductor",
                ((TextView) shadowOf(manager).getViewFor(id)).getText().toString());
        // The master file is deleted after the widget has drawn, so the names in the reply cannot
        // come from the database.
        master.delete();
        assertEquals("{\"NumData\":2,\"InData\":[{\"Market\":\"N\",\"ItemCd\":\"005930\",\"MrktUtlztTy\":1},"
                + "{\"Market\":\"N\",\"ItemCd\":\"035720\",\"MrktUtlztTy\":1}]}"
                + "&&{\"005930\":\"Hanbit Electronics\",\"035720\":\"Narae Platform\"}&&{\"005930\":1,\"035720\":1}",
                ask("11Mine"));
    }

    @Test
    public void searchWithNoMatchAnswersAnEmptyList() throws Exception {
        installMaster();
        assertEquals("[]", ask("200Nothing"));
        assertEquals("[]", ask("209Hanbit"));
    }

    @Test
    public void searchWithTheDatabaseMissingSendsNothing() throws Exception {
        assertEquals("[\"Mine\",\"Chips\"]", ask("10x"));
        // Without a master file the group list above still answers, but a search makes send throw
        // and no reply arrives within 500 ms.
        assertThrows(NullPointerException.class, () -> watch.send(104, "200Hanbit".getBytes()));
        assertNull(watch.receive(111, 500));
    }
}
