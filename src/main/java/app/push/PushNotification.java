/*
 * Carries one push notification and builds it from two sources: fromMap reads a server response
 * map, fromCursor reads a row selected with NotificationStore's projection. loadIcon picks the
 * list icon by type, resolving object notifications through the repository's templates and loading
 * a template icon on a background thread. Server dates arrive as ISO strings, while stored dates
 * are read back in the yyyy-MM-dd HH:mm:ss form.
 */
package app.push;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import de.infonova.ifas.R;

import app.model.DataRepository;
import app.model.MetaObject;
import app.util.AppUtils;

import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.ISODateTimeFormat;

import net.sqlcipher.Cursor;

public class PushNotification
{
	public String metaObjectId;
	public String metaViewId;
	public String primaryKey;
	public String title;
	public String text;
	public NotificationType type;
	public String id;
	public DateTime expirationDate;
	public DateTime retrieveDate;
	public boolean read;
	
	/**
	 * Any exception while reading, such as a value of the wrong type or an unparsable date, is
	 * caught and yields null, which both loaders treat as a notification to skip.
	 */
	public static PushNotification fromMap(Map<String, Object> map)
	{
		try
		{
			PushNotification result = new PushNotification();
			result.id = (String)map.get("Id");
			result.metaObjectId = (String)map.get("MetaObjectId");
			result.metaViewId = (String)map.get("MetaViewId");
			result.primaryKey = (String)map.get("PrimaryKey");
			result.title = (String)map.get("NotificationTitle");
			// The message is read from the NotificationText key, while the stored column is
			// NotificationMessage.
			result.text = (String)map.get("NotificationText");
			// Type is an ordinal, e.g. 1 selects OBJECT.
			result.type = NotificationType.values()[(int)map.get("Type")];
			result.expirationDate = ISODateTimeFormat.dateTimeParser().parseDateTime((String)map.get("ExpirationDate"));
			// Retrieval time is the moment of parsing, and every new notification starts unread.
			result.retrieveDate = new DateTime();
			result.read = false;
			
			return result;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Message notifications get the message icon at once. Other types look up the template for
	 * metaObjectId: without an icon path they get the assignment icon, otherwise the icon is
	 * fetched on a new thread and the method returns before it is set.
	 */
	public static void loadIcon(ImageView pIcon, PushNotification pPushNotification)
	{
		int drawableId = 0;
		
		if (pPushNotification.type == NotificationType.MESSAGE)
		{
			drawableId = R.drawable.ic_message_24px;
		}
		else 
		{
			DataRepository databaseHelper = DataRepository.instance; 
			databaseHelper.loadTemplates();
			MetaObject template = databaseHelper.templates.get(pPushNotification.metaObjectId);

			if (template.iconPath != null)
			{
				// the icon is loaded in the background and set on the UI thread
				new Thread(() ->
				{
					// The path's hash code serves as the file name handed to AppUtils.loadIcon.
					String fileName = String.valueOf(template.iconPath.hashCode());
					BitmapDrawable loadDrawable = (BitmapDrawable) AppUtils.loadIcon(template.iconPath, fileName, false);

					// A missing drawable, a missing bitmap or a zero-width bitmap falls back to
					// the assignment icon; both outcomes are posted so the view is changed on the
					// UI thread.
					if (loadDrawable != null && loadDrawable.getBitmap() != null && loadDrawable.getBitmap().getWidth() > 0) 
					{
						pIcon.post(() -> {

							pIcon.setImageDrawable(loadDrawable);
						});
					}
					else 
					{
						pIcon.post(new AssignmentIconSetter(pIcon));
					}
				}).start();
				
				
				return;
			}
			else 
			{
				drawableId = R.drawable.ic_assignment_24px;
			}
		}
		
		pIcon.setImageResource(drawableId);
	}
	
	/**
	 * Columns are matched by name, so their order does not matter and unknown columns are ignored;
	 * fields whose column is absent keep their defaults.
	 */
	public static PushNotification fromCursor(Cursor cursor)
	{
		PushNotification result = new PushNotification();
		
		for (String name : cursor.getColumnNames())
		{
			int index = cursor.getColumnIndex(name);
			
			if(name.equals("Id"))
			{
				result.id = cursor.getString(index);
			}
			else if(name.equals("NotificationTitle"))
			{
				result.title = cursor.getString(index);
			}
			else if(name.equals("NotificationMessage"))
			{
				result.text = cursor.getString(index);
			}
			else if(name.equals("NotificationType"))
			{
				result.type = NotificationType.values()[(int)cursor.getLong(index)];
			}
			else if(name.equals("MetaViewId"))
			{
				result.metaViewId = cursor.getString(index);
			}
			else if(name.equals("MetaObjectId"))
			{
				result.metaObjectId = cursor.getString(index);
			}
			else if(name.equals("PrimaryKey"))
			{
				result.primaryKey = cursor.getString(index);
			}
			else if(name.equals("ExpirationDate"))
			{
                String date = cursor.getString(index);
				// This pattern matches the text SQLite writes for the CURRENT_TIMESTAMP default of
				// RetrieveDate.
				result.expirationDate = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").parseDateTime(date);
			}
			else if(name.equals("RetrieveDate"))
			{
                String date = cursor.getString(index);
				result.retrieveDate = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").parseDateTime(date);
			}
			else if(name.equals("Read"))
			{
				result.read = cursor.getLong(index) == 1;
			}
		}
		
		return result;
	}
}
