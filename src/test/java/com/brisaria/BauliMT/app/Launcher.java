package com.brisaria.BauliMT.app;

import android.content.Intent;

import org.apache.cordova.PluginResult;
import org.apache.cordova.TestHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric is the Android host, so this launcher does the host's part. It starts ApplicateApp and
 * ApplicateProject, then runs each line of the file named by -Dcalls ("Service action [json args]") through the
 * plug-in manager as the page's cordova.exec would, printing every result each call receives. Host lines: "wait N"
 * (ms of app time), "location LAT LNG ACCURACY", "grant PERMISSION...", "push {json extras}", "network off|on".
 * Run: mvn -q test -Dtest=Launcher -Dcalls=calls.txt
 */
@RunWith(TestHost.Runner.class)
public class Launcher {
    @Test
    public void run() throws Exception {
        ActivityController<ApplicateProject> controller = TestHost.start();
        try {
            for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
                String[] parts = line.trim().split("\\s+", 3);
                if (parts[0].isEmpty() || parts[0].startsWith("#")) {
                    continue;
                }
                if (host(line.trim())) {
                    elsewhere();
                    continue;
                }
                String label = parts[0] + " " + parts[1];
                TestHost.Call call = new TestHost.Call(label, TestHost.appView(controller.get())) {
                    @Override
                    protected void onResult(PluginResult result) {
                        System.out.println(label + " -> " + PluginResult.StatusMessages[result.getStatus()] + ": "
                                + TestHost.text(result));
                    }
                };
                TestHost.call(controller.get(), parts[0], parts[1], parts.length > 2 ? parts[2] : "[]", call).await();
                elsewhere();
            }
            TestHost.idle(1000);
        } finally {
            TestHost.stop(controller);
        }
    }

    private static boolean host(String line) throws Exception {
        String[] words = line.split("\\s+");
        switch (words[0]) {
            case "wait":
                TestHost.idle(Long.parseLong(words[1]));
                return true;
            case "location":
                TestHost.location(Double.parseDouble(words[1]), Double.parseDouble(words[2]), Float.parseFloat(words[3]));
                return true;
            case "grant":
                TestHost.grant(Arrays.copyOfRange(words, 1, words.length));
                return true;
            case "push":
                TestHost.push(line.substring(words[0].length()).trim());
                return true;
            case "network":
                TestHost.network(words[1].equals("on"));
                return true;
            default:
                return false;
        }
    }

    /** Prints the other apps' screens that the app opened, so that the app's own later ones open. */
    private static void elsewhere() {
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            System.out.println("  (the app opened another app's screen: " + intent + ")");
            TestHost.host();
        }
    }
}
