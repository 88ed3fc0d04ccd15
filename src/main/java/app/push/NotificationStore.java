/*
 * Persists push notifications in the dashfacePushNotificationElement table of the offline
 * database. The ordered column map built in the constructor drives the SQL: save derives its
 * INSERT or UPDATE column list from it, bindValues fills placeholders in that same order, and
 * getProjection yields aliases that PushNotification.fromCursor matches by name. save consults
 * isAbsent to choose between inserting and updating.
 */
package app.push;

import android.database.Cursor;

import app.backup.database.OfflineDatabase;
import app.logging.LoggedStatement;
import app.model.DataRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;

import org.apache.commons.lang3.StringUtils;

import net.sqlcipher.database.SQLiteProgram;

public class NotificationStore extends OfflineDatabase
{
	/**
	 * Column name to SQL type in insertion order; bindValues relies on this order, so a moved or
	 * added column needs a matching bind position.
	 */
	public final LinkedHashMap<String, String> columns = new LinkedHashMap<>();
	
	public NotificationStore(DataRepository instance)
	{
		super(instance);
		
		columns.put("Id", "TEXT NOT NULL");
		columns.put("NotificationTitle", "TEXT NOT NULL");
		columns.put("NotificationMessage", "TEXT");
		columns.put("NotificationType", "INTEGER NOT NULL");
		columns.put("MetaViewId", "TEXT");
		columns.put("MetaObjectId", "TEXT");
		columns.put("PrimaryKey", "TEXT");
		columns.put("ExpirationDate", "DATETIME");
		columns.put("RetrieveDate", "DATETIME DEFAULT CURRENT_TIMESTAMP");
		columns.put("Read", "BOOLEAN DEFAULT 0");
	}
	
	/**
	 * Binds the ten fields to placeholders 1 to 10 in column order and returns 10, so callers can
	 * bind further parameters after them; the type is stored as its enum ordinal and read as 1 or
	 * 0.
	 */
	public final int bindValues(LoggedStatement statement, PushNotification pNotification)
	{
		statement.bindObject(1, pNotification.id);
		statement.bindObject(2, pNotification.title);
		statement.bindObject(3, pNotification.text);
		statement.bindObject(4, pNotification.type.ordinal());
		statement.bindObject(5, pNotification.metaViewId);
		statement.bindObject(6, pNotification.metaObjectId);
		statement.bindObject(7, pNotification.primaryKey);
		statement.bindObject(8, pNotification.expirationDate);
		statement.bindObject(9, pNotification.retrieveDate);
		statement.bindObject(10, pNotification.read ? 1 : 0);
		
		return 10;
	}
	
	// Inserts a new notification or updates the stored one with the same id
	public void save(PushNotification pNotification)
	{
		String query = null;
		LoggedStatement deleteStatement;
		
		if (isAbsent(pNotification.id))
		{
			// With ten columns this builds INSERT INTO dashfacePushNotificationElement (Id, ...,
			// Read) VALUES with ten question marks.
			query = String.format("INSERT INTO %s (%s) VALUES (%s)", "dashfacePushNotificationElement", StringUtils.join(new ArrayList<>(columns.keySet()), ", "), StringUtils.join(new ArrayList<>(Collections.nCopies(columns.size(), "?")), ", "));
			deleteStatement = new LoggedStatement(this.metaRegistry, this.getDatabase(), query);
			this.bindValues(deleteStatement, pNotification);
			deleteStatement.executeInsert();
		}
		else
		{
			String columnsStatement = StringUtils.join(new ArrayList<String>()
			{{
				for (String key : columns.keySet()) 
				{
					add(String.format("%s = ?", key));
				}
			}}, ", ");
			
			query = String.format("Update \"%s\" SET %s WHERE Id = ?", "dashfacePushNotificationElement", columnsStatement);
			// Without a registry the update is abandoned and nothing is written.
			if(metaRegistry == null)
			{
				return;
			}
	
			deleteStatement = new LoggedStatement(this.metaRegistry, this.getDatabase(), query);
			deleteStatement.closed = true;
	
			int offset = this.bindValues(deleteStatement, pNotification);
			// Every column, Id included, is set by the first ten placeholders, so the id for the
			// WHERE clause lands on placeholder 11.
			deleteStatement.bindObject(offset + 1, (Object) pNotification.id);
			deleteStatement.execute();
		}
		
		SQLiteProgram program = deleteStatement.statement;
		program.close();
	}
	
	/**
	 * A null id counts as absent, so save inserts such a notification rather than updating it.
	 */
	public boolean isAbsent(String id)
	{
		if (id == null)
		{
			return true;
		}
		else
		{
			Cursor cursor = this.queryCursor(String.format("SELECT Id FROM [%s] WHERE [Id] = ?", "dashfacePushNotificationElement"), new String[]{id});
			boolean absent = cursor.moveToNext() == false;
			cursor.close();
			return absent;
		}
	}
	
	/**
	 * Each entry reads like [dashfacePushNotificationElement].[Id] as [Id], giving result columns
	 * their plain names.
	 */
	public final String getProjection()
	{
		return StringUtils.join(new ArrayList<String>()
		{{
			for(String key : columns.keySet())
			{
				add(String.format("[%s].[%s] as [%s]", "dashfacePushNotificationElement", key, key));
			}
		}}, ", ");
	}
}
