/*
 * Holds only int and String constants, grouped in three numbering ranges that overlap, so a value
 * has meaning only together with the parameter it is passed as. The private constructor prevents
 * instances.
 */
package com.galtevik.barcode.scanner.reader.generator.free.data.constants;

/**
 * Shared constants: the kinds of content a code can hold (generator and result types), the actions
 * ScanResultUtils.performAction takes, and the sources ResultActivity reads an entry from.
 */
public final class BarcodeType {

    // content types, as GenerateActivity builds them and ScanResultUtils.parseResult finds them
    public static final int TEXT = 0;
    public static final int CONTACT = 1;
    public static final int URL = 2;
    public static final int EMAIL = 3;
    public static final int WIFI = 4;
    public static final int BARCODE = 5;
    public static final int SMS = 6;
    public static final int PHONE = 7;
    public static final int GEO = 8;
    public static final int EVENT = 9;
    public static final int CLIPBOARD = 10;
    public static final int APP = 11;
    public static final int YOUTUBE = 12;
    public static final int ISBN = 13;
    public static final int CALENDAR = 14;
    // the Wi-Fi type as performAction's caller asks it to join the network
    public static final int WIFI_CONNECT = 15;

    // actions of ScanResultUtils.performAction
    public static final int ACTION_OPEN_URL = 0;
    public static final int ACTION_CALL = 1;
    public static final int ACTION_ADD_CONTACT = 2;
    public static final int ACTION_SEND_SMS = 3;
    public static final int ACTION_SEND_EMAIL = 4;
    public static final int ACTION_SEARCH = 5;
    public static final int ACTION_SHOP = 6;
    public static final int ACTION_ISBN_SEARCH = 7;
    public static final int ACTION_MAP = 8;
    public static final int ACTION_DIRECTIONS = 9;
    public static final int ACTION_ADD_EVENT = 10;

    // where ResultActivity finds its entry ("key" extra)
    public static final int NEW_SCAN = 0;
    public static final int SCANNED_HISTORY = 1;
    public static final int CREATED_HISTORY = 2;
    /**
     * ResultActivity reads the favorites lists for this key; any key it does not name falls back
     * to the scanned lists.
     */
    public static final int TYPE_FAVORITES = 3;

    // folder BitmapSaveTask saves into
    public static final String SAVE_DIRECTORY = "QR Barcode Scanner";

    private BarcodeType() {
    }
}
