/*
 * Parses an XML hall plan into table and chair records, sizes a square canvas to fit them, and
 * draws each item onto a ZoomAndPanView. Tables get a green or red sprite depending on whether
 * their id appears in the reserve or state maps. Call init first, because it creates the lists and
 * decodes the sprites. Then call parseXml, getBitmap and setTableValues before drawTables and
 * drawChairs. After each draw, handleItemTag swaps the sprite fields for fresh copies, and
 * releaseBitmaps recycles everything, so init must run again before more drawing.
 */
package com.lorletor.waiter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.text.TextUtils;

import com.lorletor.waiter.db_models.InfoTableData;
import com.lorletor.waiter.ui_models.UIBitmap;
import com.lorletor.waiter.ui_models.UIReserve;
import com.lorletor.waiter.ui_models.UITableState;
import com.lorletor.waiter.utils.LogManager;
import com.lorletor.waiter.utils.Utils;
import com.lorletor.waiter.views.ZoomAndPanView;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class HallPlanHelper {
	
	private static final String LOG_TAG = "HallPlanHelper";

	/**
	 * Table records in document order; filled by parseXml and read by getBitmap and drawTables.
	 */
	private ArrayList<InfoTableData> tableData;
	
	/**
	 * Chair records; they carry only picture, position and angle.
	 */
	private ArrayList<InfoTableData> chairData;
	
	/**
	 * Canvas created by getBitmap and kept here so releaseBitmaps can recycle it.
	 */
	private Bitmap bitmap;

	/**
	 * Sprites keyed by picture number and status colour. Each draw recycles the instance it used
	 * and stores an unused copy back here.
	 */
	private Bitmap tableBitmap1Green;
	private Bitmap tableBitmap2Green;
	private Bitmap tableBitmap3Green;
	private Bitmap tableBitmap4Green;
	private Bitmap tableBitmap1Red;
	private Bitmap tableBitmap2Red;
	private Bitmap tableBitmap3Red;
	private Bitmap tableBitmap4Red;
	private Bitmap chairBitmap1;
	
	/**
	 * Reused by rotate and reset before each rotation, so only one Matrix is allocated.
	 */
	private Matrix mMatrix;
	
	/**
	 * Side of the visible area: the smaller of the canvas side and the screen's shorter side.
	 */
	private int mWidth;
	/**
	 * Side of the square canvas in pixels, set by getBitmap.
	 */
	private int mBitmapWidth;
	
	/**
	 * Only key presence matters: getTableStatus treats any table id found in either map as
	 * occupied.
	 */
	private HashMap<String, ArrayList<UIReserve>> mReserves;
	private HashMap<String, ArrayList<UITableState>> mTableStates;

	public void init(Context context) {
		mMatrix = new Matrix();
		
		tableData = new ArrayList<InfoTableData>();
		chairData = new ArrayList<InfoTableData>();
		
		initializeResources(context);
	}
	
	public void releaseBitmaps() {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
		
		if (chairBitmap1 != null && !chairBitmap1.isRecycled()) {
			chairBitmap1.recycle();
		}
		
		if (tableBitmap1Green != null && !tableBitmap1Green.isRecycled()) {
			tableBitmap1Green.recycle();
		}
		
		if (tableBitmap2Green != null && !tableBitmap2Green.isRecycled()) {
			tableBitmap2Green.recycle();
		}
		
		if (tableBitmap3Green != null && !tableBitmap3Green.isRecycled()) {
			tableBitmap3Green.recycle();
		}
		
		if (tableBitmap4Green != null && !tableBitmap4Green.isRecycled()) {
			tableBitmap4Green.recycle();
		}
		
		if (tableBitmap1Red != null && !tableBitmap1Red.isRecycled()) {
			tableBitmap1Red.recycle();
		}
		
		if (tableBitmap2Red != null && !tableBitmap2Red.isRecycled()) {
			tableBitmap2Red.recycle();
		}
		
		if (tableBitmap3Red != null && !tableBitmap3Red.isRecycled()) {
			tableBitmap3Red.recycle();
		}
		
		if (tableBitmap4Red != null && !tableBitmap4Red.isRecycled()) {
			tableBitmap4Red.recycle();
		}
		
		bitmap = null;
		chairBitmap1 = null;
		tableBitmap1Green = null;
		tableBitmap2Green = null;
		tableBitmap3Green = null;
		tableBitmap4Green = null;
		tableBitmap1Red = null;
		tableBitmap2Red = null;
		tableBitmap3Red = null;
		tableBitmap4Red = null;
	}

	/**
	 * Both lists are cleared first, so each call replaces the previous plan rather than appending
	 * to it.
	 */
	public void parseXml(String xml) {
		tableData.clear();
		chairData.clear();
		
		try {
			XmlPullParser xpp = prepareXpp(xml);

			// These locals live outside the loop, so an item missing an attribute inherits that
			// value from the previous item.
			String type = "";
			String id = null;
			String number = null;
			float x = 0;
			float y = 0;
			int angle = 0;
			String picture = null;
			InfoTableData itemRecyclerData = null;

			while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {

				switch (xpp.getEventType()) {
				case XmlPullParser.START_DOCUMENT:
					LogManager.print(LOG_TAG, "START_DOCUMENT");
					break;
				case XmlPullParser.START_TAG:
					String tagName = xpp.getName();
					if ("item".equals(tagName)) {
						// The type is read from attribute index 0, whatever its name; a
						// non-numeric value makes parseInt throw a NumberFormatException, which is
						// not caught here.
						type = xpp.getAttributeValue(0);
						int itemType = Integer.parseInt(type);
						if (itemType == 1) {
							int count = xpp.getAttributeCount();
							// The loop starts at 1 because index 0 already held the type; unknown
							// attribute names are ignored.
							for (int i = 1; i < count; i++) {
								String attrName = xpp.getAttributeName(i);
								if (attrName.equals("number")) {
									number = xpp.getAttributeValue(i);
								} else if (attrName.equals("id")) {
									id = xpp.getAttributeValue(i);
								} else if (attrName.equals("picture")) {
									picture = xpp.getAttributeValue(i);
								} else if (attrName.equals("x")) {
									x = Float.parseFloat(xpp.getAttributeValue(i));
								} else if (attrName.equals("y")) {
									y = Float.parseFloat(xpp.getAttributeValue(i));
								} else if (attrName.equals("angle")) {
									angle = Integer.parseInt(xpp.getAttributeValue(i));
								}
							}
							
							itemRecyclerData = new InfoTableData();
							itemRecyclerData.id = id;
							itemRecyclerData.number = number;
							itemRecyclerData.picture = picture;
							itemRecyclerData.x = x;
							itemRecyclerData.y = y;
							itemRecyclerData.angle = angle;
							itemRecyclerData.percent = 0;
							tableData.add(itemRecyclerData);
						} else if (itemType == 2) {
							int count = xpp.getAttributeCount();
							for (int i = 1; i < count; i++) {
								String attrName = xpp.getAttributeName(i);
								if (attrName.equals("picture")) {
									picture = xpp.getAttributeValue(i);
								} else if (attrName.equals("x")) {
									x = Float.parseFloat(xpp.getAttributeValue(i));
								} else if (attrName.equals("y")) {
									y = Float.parseFloat(xpp.getAttributeValue(i));
								} else if (attrName.equals("angle")) {
									angle = Integer.parseInt(xpp.getAttributeValue(i));
								}
							}
							
							itemRecyclerData = new InfoTableData();
							itemRecyclerData.picture = picture;
							itemRecyclerData.x = x;
							itemRecyclerData.y = y;
							itemRecyclerData.angle = angle;
							// Chairs keep a null id, so getTableStatus later returns 0 for them.
							chairData.add(itemRecyclerData);
						}
					}
					break;
			
				default:
					break;
				}

				// Advancing at the end of the loop lets the switch handle the START_DOCUMENT event
				// the parser starts on.
				xpp.next();
			}

			LogManager.print(LOG_TAG, "END_DOCUMENT");
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Table colours come from the maps passed to setTableValues, so those must be set before this
	 * runs.
	 */
	public void drawTables(ZoomAndPanView surfaceView, String startTime) {
		for (InfoTableData itemRecyclerData : tableData) {
			handleItemTag(surfaceView, itemRecyclerData.id, itemRecyclerData.picture, 
					itemRecyclerData.x, itemRecyclerData.y, itemRecyclerData.angle, 
					itemRecyclerData.number, itemRecyclerData.percent, true, startTime);
		}
	}
	
	public void drawChairs(ZoomAndPanView surfaceView) {
		for (InfoTableData itemRecyclerData : chairData) {
			handleItemTag(surfaceView, itemRecyclerData.id, itemRecyclerData.picture, 
					itemRecyclerData.x, itemRecyclerData.y, itemRecyclerData.angle, 
					itemRecyclerData.number, itemRecyclerData.percent, false, null);
		}
	}
	
	/**
	 * The canvas is square with side max(maxX, maxY) plus one sprite width. For example, maxX 800,
	 * maxY 600 and a sprite 100 wide give 900, and on a 720x1280 screen mWidth becomes 720.
	 */
	public Bitmap getBitmap(Context context) {
		int screenWidth = Utils.getScreenWidth(context);
		int screenHeight = Utils.getScreenHeight(context);
		int screen = Math.min(screenWidth, screenHeight);
		
		int tableMaxX = 0;
		int tableMaxY = 0;
		for (InfoTableData itemRecyclerData : tableData) {
			if (tableMaxX < itemRecyclerData.x) {
				tableMaxX = (int) itemRecyclerData.x;
			}
			
			if (tableMaxY < itemRecyclerData.y) {
				tableMaxY = (int) itemRecyclerData.y;
			}
		}
		
		for (InfoTableData itemRecyclerData : chairData) {
			if (tableMaxX < itemRecyclerData.x) {
				tableMaxX = (int) itemRecyclerData.x;
			}
			
			if (tableMaxY < itemRecyclerData.y) {
				tableMaxY = (int) itemRecyclerData.y;
			}
		}
		
		// The table-3 green sprite's width pads both axes, so this throws if it was released and
		// init was not called again.
		int value = Math.max(tableMaxX + tableBitmap3Green.getWidth(), tableMaxY + tableBitmap3Green.getWidth());
		
		mBitmapWidth = value;
		mWidth = Math.min(mBitmapWidth, screen);
		
		// Each call allocates a new canvas and overwrites the field.
		bitmap = Bitmap.createBitmap(mBitmapWidth, mBitmapWidth, Bitmap.Config.ARGB_4444);
		return bitmap;
	}
	
	public int getBitmapWidth() {
		return mBitmapWidth;
	}
	
	public int getWidth() {
		return mWidth;
	}

	/**
	 * Stores the maps as given, so later changes the caller makes to them show up at the next
	 * draw.
	 */
	public void setTableValues(HashMap<String, ArrayList<UIReserve>> reserves, 
			HashMap<String, ArrayList<UITableState>> tableStates) {
		mReserves = reserves;
		mTableStates = tableStates;
	}

	private void initializeResources(Context context) {
		tableBitmap1Green = BitmapFactory.decodeResource(context.getResources(), R.drawable.hall_table_1_green);
		tableBitmap2Green = BitmapFactory.decodeResource(context.getResources(), R.drawable.hall_table_2_green);
		tableBitmap3Green = BitmapFactory.decodeResource(context.getResources(), R.drawable.hall_table_3_green);
		tableBitmap4Green = BitmapFactory.decodeResource(context.getResources(), R.drawable.hall_table_4_green);
		tableBitmap1Red = BitmapFactory.decodeResource(context.getResources(), R.drawable.hall_table_1_red);
		tableBitmap2Red = BitmapFactory.decodeResource(context.getResources(), R.drawable.hall_table_2_red);
		tableBitmap3Red = BitmapFactory.decodeResource(context.getResources(), R.drawable.hall_table_3_red);
		tableBitmap4Red = BitmapFactory.decodeResource(context.getResources(), R.drawable.hall_table_4_red);
		chairBitmap1 = BitmapFactory.decodeResource(context.getResources(), R.drawable.hall_chair1);
	}
	
	/**
	 * Picks a sprite from the picture name and the status, draws it, and records tables as
	 * touchable UIBitmaps on the view.
	 */
	private void handleItemTag(ZoomAndPanView surfaceView, String id, String picture, 
			float x, float y, int angle, String number, int percent, boolean isTable, String startTime) {
		int status = getTableStatus(id);
		
		Bitmap bitmap1 = null;
		// The picture must be one of the listed names, with or without its folder prefix;
		// otherwise bitmap1 stays null and getConfig throws.
		if (picture.equals("table1.png") || picture.equals("tables/table1.png")) {
			if (status == 0) {
				bitmap1 = tableBitmap1Green;
			} else {
				bitmap1 = tableBitmap1Red;
			}
		} else if (picture.equals("table2.png") || picture.equals("tables/table2.png")) {
			if (status == 0) {
				bitmap1 = tableBitmap2Green;
			} else {
				bitmap1 = tableBitmap2Red;
			}
		} else if (picture.equals("table3.png") || picture.equals("tables/table3.png")) {
			if (status == 0) {
				bitmap1 = tableBitmap3Green;
			} else {
				bitmap1 = tableBitmap3Red;
			}
		} else if (picture.equals("table4.png") || picture.equals("tables/table4.png")) {
			if (status == 0) {
				bitmap1 = tableBitmap4Green;
			} else {
				bitmap1 = tableBitmap4Red;
			}
		} else if (picture.equals("chairs/chair1.png") || picture.equals("chair1.png")) {
			bitmap1 = chairBitmap1;
		}
		
		Bitmap.Config config = bitmap1.getConfig();
		// The copy is taken before rotating, because rotate recycles its input, and that input is
		// the sprite held in the field.
		Bitmap bitmap2 = bitmap1.copy(config, false);
    	
    	// Half the unrotated size. Subtracting half the rotated size below keeps the item's centre
    	// fixed.
    	int w = (bitmap1.getWidth()) / 2;
    	int h = (bitmap1.getHeight()) / 2;
		int wNew = 0;
		int hNew = 0;

    	if (isTable) {
            bitmap1 = rotate(bitmap1, angle);
    		
    		wNew = (bitmap1.getWidth()) / 2;
    		hNew = (bitmap1.getHeight()) / 2;

    		// A 100x60 sprite turned 90 degrees becomes 60x100, with w=50, h=30, wNew=30 and
    		// hNew=50. It is drawn at (x+20, y-20), so its centre stays at (x+50, y+30).
    		surfaceView.drawBitmap(bitmap1, x + w - wNew, y + h - hNew);
    	} else {
    		surfaceView.drawBitmap(bitmap1, x, y);
    	}
    	
    	if (isTable) {
    		// The subtractions add up to y + h + 5, placing the number at the horizontal centre, 5
    		// pixels below the vertical centre.
    		surfaceView.drawText(number, x + w, y + h - -10 - 5f);
    		
        	// The stored position is the rotated sprite's top-left corner, matching where it was
        	// drawn.
        	UIBitmap uiBitmap = new UIBitmap(id, number, bitmap1, x + w - wNew, y + h - hNew, status, percent,
        			0.0, 0, 0.0);
    		surfaceView.addBitmap(uiBitmap);
    	}
    	
    	// the drawn bitmap gets recycled; the untouched copy replaces it for the next items
    	if (bitmap1 != bitmap2) {
    		bitmap1.recycle();
    		bitmap1 = bitmap2;
    	}

    	// The same name and status test as above picks the field that receives the fresh copy.
    	if (picture.equals("table1.png") || picture.equals("tables/table1.png")) {
			if (status == 0) {
				tableBitmap1Green = bitmap1;
			} else {
				tableBitmap1Red = bitmap1;
			}
		} else if (picture.equals("table2.png") || picture.equals("tables/table2.png")) {
			if (status == 0) {
				tableBitmap2Green = bitmap1;
			} else {
				tableBitmap2Red = bitmap1;
			}
		} else if (picture.equals("table3.png") || picture.equals("tables/table3.png")) {
			if (status == 0) {
				tableBitmap3Green  = bitmap1;
			} else {
				tableBitmap3Red = bitmap1;
			}
		} else if (picture.equals("table4.png") || picture.equals("tables/table4.png")) {
			if (status == 0) {
				tableBitmap4Green = bitmap1;
			} else {
				tableBitmap4Red = bitmap1;
			}
		} else if (picture.equals("chairs/chair1.png") || picture.equals("chair1.png")) {
			chairBitmap1 = bitmap1;
		}
    }
	
	/**
	 * Returns 2 when the id is a key in either map and 0 otherwise. Empty or null ids always give
	 * 0, and only 0 selects the green sprite.
	 */
	private int getTableStatus(String tableId) {
		if (TextUtils.isEmpty(tableId)) {
			return 0;
		}
		
		// With both maps null or empty, every table is 0.
		if (mReserves == null || mReserves.isEmpty()) {
			if (mTableStates == null || mTableStates.isEmpty()) {
				return 0;
			}
		}
		
		boolean isReserved = mReserves.containsKey(tableId);
		boolean isBusy = mTableStates.containsKey(tableId);
		if (isReserved || isBusy) {
			return 2;
		} else {
			return 0;
		}
	}

    /**
     * Rotates about the bitmap's centre with filtering. For angles other than multiples of 90 the
     * result is larger, because it is the rotated image's bounding box.
     */
    private Bitmap rotate(Bitmap bitmap, int angle) {
		if (angle == 0 || bitmap == null) {
			return bitmap;
		}
		
		if (mMatrix == null) {
			mMatrix = new Matrix();
		}
		mMatrix.reset();
		mMatrix.setRotate(angle, (float) bitmap.getWidth() / 2, (float) bitmap.getHeight() / 2);

		Bitmap result;
		
		try {
			result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mMatrix, true);
			// When a new bitmap is produced, the input is recycled, so callers must not use the
			// bitmap they passed in afterwards.
			if (bitmap != result) {
				bitmap.recycle();
				bitmap = result;
			}
		} catch (OutOfMemoryError e) {
			throw e;
		}
		
		return bitmap;
	}

    /**
     * Returns a parser over the given string, positioned at START_DOCUMENT.
     */
    private XmlPullParser prepareXpp(String later) throws XmlPullParserException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser xpp = factory.newPullParser();
        xpp.setInput(new StringReader(later));
        return xpp;
    }

}
