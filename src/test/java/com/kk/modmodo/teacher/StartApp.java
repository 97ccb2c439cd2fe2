package com.kk.modmodo.teacher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The start: runs the app from its launcher activity as its host does, for start.seconds
 * (default 8), then prints the screen it reached and, with Robolectric's native graphics
 * (-Drobolectric.graphicsMode=NATIVE, x86_64 only), saves target/start.png.
 * Run with: mvn -q test -Dtest=StartApp -Drobolectric.graphicsMode=NATIVE
 * (the build starts the stand-in server first)
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        host.run(1000L * Integer.getInteger("start.seconds", 8));
        System.out.println(host.describe());
        if ("NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
            File png = new File("target/start.png");
            host.screenshot(png);
            System.out.println("screenshot: " + png.getAbsolutePath());
        }
    }
}
