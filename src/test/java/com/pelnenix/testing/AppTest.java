package com.pelnenix.testing;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Base of the app's Robolectric tests: the hub stand-in runs and the app points at it before any
 * app class loads; every test starts with a fresh app (AppHost.freshApp).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest
{
    @BeforeClass
    public static void startHub() throws Exception
    {
        AppHost.startHub();
    }

    @Before
    public void freshApp()
    {
        AppHost.freshApp();
    }
}
