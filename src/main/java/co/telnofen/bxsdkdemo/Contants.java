/*
 * Holds the shop's base URL and an app ID as shared string constants.
 */
package co.telnofen.bxsdkdemo;

public class Contants {
	public static final String url="http://shop.example/";
	
	public static final String ID="YOUR_APP_ID";
}
