package com.welnotix.twid;

import android.app.Activity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import telrelin.MainActivity;

/**
 * The start: does the host app's part (launches MainActivity, initWeb, a browser client attached
 * to a WebView with its listeners) and then plays the page from a calls file, one call a line,
 * printing what each produced. A line "dialog ..." answers the dialog the call before opened.
 * Run: mvn -B test -Dtest=StartExample -Dcalls=FILE [-Dpage=URL] [-DcomNo=..] [-DisNeedPwd=..]
 * [-DouterRule=..] [-DbusinessCode=..]
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TwidWebCrypto.initWeb(activity, System.getProperty("comNo", "12345678"), System.getProperty("isNeedPwd", ""),
                System.getProperty("outerRule", "*"), System.getProperty("businessCode"));
        PagePlayer page = new PagePlayer(activity, System.getProperty("page", "https://www.example.com/twid/index.html"));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            String answer = line.startsWith("dialog ") ? page.answer(line.substring(7))
                    : page.call(line.substring(0, line.indexOf('(')), line.substring(line.indexOf('(') + 1, line.lastIndexOf(')')));
            System.out.println("< " + answer.replace("\n", "\n< "));
        }
    }
}
