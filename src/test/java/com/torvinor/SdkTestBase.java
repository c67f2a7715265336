package com.torvinor;

import com.torvinor.example.GameHarness;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each test runs the example game beside the stand-in server (see GameHarness).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected GameHarness game;

    @Before
    public void startGame() throws Exception {
        game = new GameHarness();
        game.settle(200, 5000);
    }

    @After
    public void stopGame() {
        game.stop();
    }
}
