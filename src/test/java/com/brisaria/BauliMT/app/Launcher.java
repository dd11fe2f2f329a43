package com.brisaria.BauliMT.app;

import org.apache.cordova.PluginResult;
import org.apache.cordova.TestHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: Robolectric is the Android host, so this launcher does the host's part. It starts ApplicateApp and
 * ApplicateProject, then runs each line of the file named by -Dcalls ("Service action [json args]", or "wait N")
 * through the plug-in manager as the page's cordova.exec would, printing every result each call receives.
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
                if (parts[0].equals("wait")) {
                    TestHost.idle(Long.parseLong(parts[1]));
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
            }
            TestHost.idle(1000);
        } finally {
            TestHost.stop(controller);
        }
    }
}
