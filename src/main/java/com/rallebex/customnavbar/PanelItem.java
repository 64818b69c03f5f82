/*
 * Holds one panel entry: what it launches (an intent, a widget id or an internal action), its
 * icons, and its placement and size. An item is built either from explicit values, with its kind
 * worked out from which of those is set, or from a JSON string, and toJson turns it back into that
 * string for storage. Icons travel inside the JSON as Base64 PNG text through encodeBitmap and
 * decodeBitmap. The attached view and window layout parameters are runtime state and are not
 * written by toJson.
 */
package com.rallebex.customnavbar;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

import com.rallebex.utilities.DebugLog;

public class PanelItem
{
	private static final String logTag = PanelItem.class.getName();

	private int id;
	private String name;
	private String extra;
	private Intent intent;
	private String packageName;
	private int widgetId;
	private int internalActionId;
	/**
	 * Kind of item; zero at construction asks the constructor to infer it, and the JSON
	 * constructor then overwrites it with the stored value.
	 */
	private int type;
	private Bitmap icon;
	private Bitmap iconUser;
	private int iconRes;

	private int xPos;
	private int yPos;
	private int height;
	private int width;
	/**
	 * Neither value constructor sets this, so it stays 0.0 until setScale or the JSON constructor
	 * assigns it; orientation and panelIndex likewise start at 0.
	 */
	private double scale;
	private int orientation;
	private int panelIndex;

	private int backgroundColor;

	private View view;
	private WindowManager.LayoutParams layoutParams;

	private PanelItem(int id, String name, Intent intent, String packageName, int widgetId, int internalActionId,
			int type, Bitmap icon, int iconRes, int xPos, int yPos, int width, int height)
	{
		this.id = id;
		this.name = name;
		this.intent = intent;
		this.packageName = packageName;
		this.widgetId = widgetId;
		this.internalActionId = internalActionId;
		this.type = type;
		this.icon = icon;
		this.iconUser = null; // initialized later
		this.iconRes = iconRes;
		this.xPos = xPos;
		this.yPos = yPos;
		this.width = width;
		this.height = height;
		// Inference order: an intent gives 1 or 2 by the check below; otherwise a nonzero widgetId
		// gives 3, then a nonzero internalActionId gives 4, and an item with none of these gets 5.
		// For example widgetId 12 with no intent yields 3 even when internalActionId is also
		// nonzero.
		if (this.type == 0)
		{
			// figure out type
			if (intent != null)
			{
				if (intent != null
						&& intent.getAction() == Intent.ACTION_MAIN
						&& intent.getCategories() != null
						&& intent.getCategories().contains(Intent.CATEGORY_LAUNCHER))
				{
					this.type = 1;
				}
				else
				{
					this.type = 2;
				}
			}
			else if (widgetId != 0)
			{
				this.type = 3;
			}
			else if (internalActionId != 0)
			{
				this.type = 4;
			}
			else
			{
				this.type = 5;
			}
		}
		backgroundColor = 0;
	}

	public PanelItem(int id, String name, Intent intent, String packageName, int widgetId, int internalActionId,
			Bitmap icon, int iconRes)
	{
		// Passes type 0 so the kind is inferred, and zero for position and size.
		this(id, name, intent, packageName, widgetId, internalActionId, 0, icon, iconRes, 0, 0, 0, 0);
	}

	public PanelItem(String jsonData)
	{
		// Starting from all-empty values runs the inference to type 5; each field read below then
		// replaces its default, and if parsing throws partway, fields already read keep their
		// parsed values while the rest stay empty.
		this(0, null, null, null, 0, 0, 0, null, 0, 0, 0, 0, 0);

		try
		{
			JSONObject jsonObject = new JSONObject(jsonData);
			id = jsonObject.getInt("id");

			// isNull is true both for an explicit JSON null and for a missing key, and toJson's
			// put with a null value leaves the key out, so null strings round-trip.
			if (!jsonObject.isNull("name"))
			{
				name = jsonObject.getString("name");
			}
			else
			{
				name = null;
			}

			if (!jsonObject.isNull("extra"))
			{
				extra = jsonObject.getString("extra");
			}
			else
			{
				extra = null;
			}

			if (!jsonObject.isNull("data"))
			{
				// Parsed with flags 0, the same flags toJson passes to toUri, so the stored URI
				// text turns back into an intent.
				intent = Intent.parseUri(jsonObject.getString("data"), 0);
			}
			else
			{
				intent = null;
			}

			if (!jsonObject.isNull("packageName"))
			{
				packageName = jsonObject.getString("packageName");
			}
			else
			{
				packageName = null;
			}
			// getInt throws on a missing key, which ends parsing here; toJson always writes these
			// numeric keys, so its own output has them.
			widgetId = jsonObject.getInt("widgetId");
			internalActionId = jsonObject.getInt("internalActionId");
			type = jsonObject.getInt("type");
			if (!jsonObject.isNull("icon"))
			{
				icon = decodeBitmap(jsonObject.getString("icon"));
			}
			else
			{
				icon = null;
			}
			if (!jsonObject.isNull("iconUser"))
			{
				iconUser = decodeBitmap(jsonObject.getString("iconUser"));
			}
			else
			{
				iconUser = null;
			}
			iconRes = jsonObject.getInt("iconRes");
			xPos = jsonObject.getInt("xPos");
			yPos = jsonObject.getInt("yPos");
			width = jsonObject.getInt("width");
			height = jsonObject.getInt("height");
			scale = jsonObject.getDouble("scale");
			orientation = jsonObject.getInt("orientation");
			panelIndex = jsonObject.getInt("panelIndex");
			backgroundColor = jsonObject.getInt("backgroundColor");

		}
		catch (JSONException e)
		{
			DebugLog.error(logTag, "fromJSON: JSONException: " + jsonData);
			DebugLog.error(logTag, e);
		}
		catch (URISyntaxException e)
		{
			DebugLog.error(logTag, "fromJSON: URISyntaxException: " + jsonData);
			DebugLog.error(logTag, e);
		}
	}

	/**
	 * A missing intent or icon leaves its key out, which the JSON constructor reads back as null.
	 */
	public final String toJson()
	{
		JSONObject jsonObject = new JSONObject();
		try
		{
			jsonObject.put("id", id);
			jsonObject.put("name", name);
			jsonObject.put("extra", extra);
			if (intent != null)
			{
				jsonObject.put("data", intent.toUri(0));
			}
			jsonObject.put("packageName", packageName);
			jsonObject.put("widgetId", widgetId);
			jsonObject.put("internalActionId", internalActionId);
			jsonObject.put("type", type);
			if (icon != null)
			{
				jsonObject.put("icon", encodeBitmap(icon));
			}
			if (iconUser != null)
			{
				jsonObject.put("iconUser", encodeBitmap(iconUser));
			}
			jsonObject.put("iconRes", iconRes);
			jsonObject.put("xPos", xPos);
			jsonObject.put("yPos", yPos);
			jsonObject.put("width", width);
			jsonObject.put("height", height);
			jsonObject.put("scale", scale);
			jsonObject.put("orientation", orientation);
			jsonObject.put("panelIndex", panelIndex);
			jsonObject.put("backgroundColor", backgroundColor);
		}
		catch (JSONException e)
		{
			DebugLog.error(logTag, "toJSON: JSONException:");
			DebugLog.error(logTag, e);
		}

		return jsonObject.toString();
	}

	/**
	 * Encodes as PNG, then Base64 with DEFAULT flags, the same flags decodeBitmap decodes with; a
	 * null bitmap yields null.
	 */
	private static String encodeBitmap(Bitmap bitmap)
	{
		String retval = null;

		if (bitmap != null)
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
			retval = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
		}

		return retval;
	}

	/**
	 * Returns null for a null string, for text that fails Base64 decoding (the exception is logged
	 * and swallowed) or for bytes BitmapFactory cannot turn into a bitmap.
	 */
	private static Bitmap decodeBitmap(String bitmapString)
	{
		Bitmap retval = null;
		if (bitmapString != null)
		{
			try
			{
				byte[] encodeByte = Base64.decode(bitmapString, Base64.DEFAULT);
				retval = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
			}
			catch (Exception e)
			{
				DebugLog.error(logTag, "stringToBitmap: Exception: " + bitmapString);
				DebugLog.error(logTag, e);
			}
		}
		return retval;
	}

	// accessors
	// ==============================================================================================

	public final int getId()
	{
		return id;
	}

	public final void clearId(int newId)
	{
		this.id = 0;
	}

	public final String getName()
	{
		return name;
	}

	public final Intent getIntent()
	{
		return intent;
	}

	public final String getPackageName()
	{
		return packageName;
	}

	public final int getWidgetId()
	{
		return widgetId;
	}

	public final int getInternalActionId()
	{
		return internalActionId;
	}

	public final int getType()
	{
		return type;
	}

	public final Bitmap getIcon()
	{
		return icon;
	}

	public final Bitmap getIconUser()
	{
		return iconUser;
	}

	/**
	 * The value constructors leave this null; only the JSON constructor or this setter fill it.
	 */
	public final void setIconUser(Bitmap userIcon)
	{
		iconUser = userIcon;
	}

	public final int getIconRes()
	{
		return iconRes;
	}

	/**
	 * The picker loader sorts panel items by xPos in phone layout and by yPos otherwise.
	 */
	public final int getXPos()
	{
		return xPos;
	}

	public final void setXPos(int newXPos)
	{
		xPos = newXPos;
	}

	public final int getYPos()
	{
		return yPos;
	}

	public final void setYPos(int newYPos)
	{
		yPos = newYPos;
	}

	public final int getWidth()
	{
		return width;
	}

	public final void setWidth(int width)
	{
		this.width = width;
	}

	public final int getHeight()
	{
		return height;
	}

	public final void setHeight(int height)
	{
		this.height = height;
	}

	public final double getScale()
	{
		return scale;
	}

	public final void setScale(double scale)
	{
		this.scale = scale;
	}

	public final int getOrientation()
	{
		return orientation;
	}

	public final void setOrientation(int orientation)
	{
		this.orientation = orientation;
	}

	public final int getPanelIndex()
	{
		return panelIndex;
	}

	public final void setPanelIndex(int panelIndex)
	{
		this.panelIndex = panelIndex;
	}

	public final View getView()
	{
		return view;
	}

	public final void setView(View view)
	{
		this.view = view;
	}

	public final WindowManager.LayoutParams getLayoutParams()
	{
		return layoutParams;
	}

	public final void setLayoutParams(WindowManager.LayoutParams layoutParams)
	{
		this.layoutParams = layoutParams;
	}
}
