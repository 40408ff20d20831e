package cn.zenmerel.ch34xuartdriver;

import android.app.Application;

/**
 * The app's Application. It holds the one driver that MainActivity creates and every job uses.
 */
public class MyApp extends Application
{
	public static CH34xUARTDriver driver;
}
