package com.kk.modmodo.teacher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start: runs the app from its launcher activity as its host does, for start.seconds
 * (default 8), then prints the screen it reached and saves target/start.png.
 * Run with: mvn -q test -Dtest=StartApp   (the build starts the stand-in server first)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        host.run(1000L * Integer.getInteger("start.seconds", 8));
        System.out.println(host.describe());
        File png = new File("target/start.png");
        host.screenshot(png);
        System.out.println("screenshot: " + png.getAbsolutePath());
    }
}
