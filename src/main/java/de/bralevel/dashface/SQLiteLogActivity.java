/*
 * Provides an in-app SQL console: the user types a statement, picks one of three databases and
 * sees the result rows printed as text. onCreate wires three buttons: one runs the statement
 * against the database chosen by dbMode, one opens a chooser for that mode, and one opens a
 * chooser over earlier statements. queryHistory is static, so statements outlive a single instance
 * of the activity. Each run dumps the cursor into a StringBuilder and shows that dump, or the
 * exception message if the run fails.
 */
package de.bralevel.dashface;

import app.offline.sync.OfflineSyncManager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import de.infonova.ifas.R;

import app.backup.database.OfflineDatabase;
import app.ui.SelectModeListener;
import app.ui.HistoryPickListener;
import app.logging.DatabaseLogger;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.DatabaseUtils;
import net.sqlcipher.database.SQLiteDatabase;

public class SQLiteLogActivity extends Activity {

  /**
   * Shared by every instance; onCreate creates it while it is still null, and it holds each
   * distinct statement in the order it was first run.
   */
  public static List<String> queryHistory;
  
  /**
   * Selects the database for the next statement; its ordinal is also the checked row in the
   * chooser, so OfflineMode_3 preselects the second entry.
   */
  public DbMode dbMode = DbMode.OfflineMode_3;
  
    
  public enum DbMode {
    OfflineMode_2,
    OfflineMode_3,
    Logging
  }

  public static void showDatabaseChooser(final SQLiteLogActivity activity) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	    builder.setTitle("DB-Auswahl");
	 
	    // The labels follow DbMode's declaration order, so index i matches the constant whose
	    // ordinal is i.
	    String[] dbList = new String[] { "Offlinemode 1/2 DB", "Offlinemode 3 DB", "Log-Datenbank" };
	    builder.setSingleChoiceItems(dbList, activity.dbMode.ordinal(), new SelectModeListener(activity));

	    builder.setNegativeButton(android.R.string.cancel, null);

	    builder.create();
	    builder.show();
	    }
  
  public static void showHistoryChooser(final SQLiteLogActivity activity) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	    builder.setTitle("SQL-Auswahl");
	 
	    // Copies the history into an array for the dialog; the newest added statement is
	    // preselected, and with an empty history the index -1 checks nothing.
	    String[] historyList = new String[queryHistory.size()];
	    for(int i=0; i<queryHistory.size(); i++) {
	    	historyList[i] = queryHistory.get(i);
	    }
	    
	    builder.setSingleChoiceItems(historyList, queryHistory.size() - 1, new HistoryPickListener(activity));

	    builder.setNegativeButton(android.R.string.cancel, null);

	    builder.create();
	    builder.show();
	    }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.sqlite_log_activity_view);
    
    // Only the first instance creates the list; later instances keep the existing history.
    if(queryHistory == null)
    	queryHistory = new ArrayList<String>();

    final EditText txtsql = (EditText)findViewById(R.id.txtsql);
    final TextView textView1 = (TextView)findViewById(R.id.textView1);
    
    final OfflineDatabase offlineDb = new OfflineDatabase(DashfaceApplication.instance.getDataStore());
    
    Button button1 = (Button)findViewById(R.id.button1);
    button1.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        final String sql = txtsql.getText().toString();
        // Running a statement that is already in the list leaves the list unchanged, so each
        // statement appears there once.
        if(!queryHistory.contains(sql))
        	queryHistory.add(sql);

        txtsql.clearFocus();
        InputMethodManager inputManager = (InputMethodManager) DashfaceApplication.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(txtsql.getWindowToken(), 0);
        
        
      	  String res = "";
          switch (dbMode) {
            case OfflineMode_2: {
              SQLiteDatabase database = OfflineSyncManager.database;
              // Reopen the database if it is missing or was closed
              boolean isDbNull = database == null || !database.isOpen();
              // OfflineSyncManager.database is a static handle; if it is missing or closed it is
              // reopened before queryCursor runs.
              if (isDbNull) {
                  OfflineSyncManager.openOrMigrateDatabase();
              }
              try {
                Cursor cursor = OfflineSyncManager.queryCursor(sql, null);
                StringBuilder sb = new StringBuilder();
                DatabaseUtils.dumpCursor(cursor, sb);
                cursor.close();
                res = sb.toString();
              } catch (Exception ex) {
                res = "Error!\n" + ex.getMessage();
              }
              textView1.setText(res);
              break;
            }
            case OfflineMode_3: {
              try {
                Cursor cursor = offlineDb.queryCursor(sql, null);
                // A null cursor leaves res at its initial value, so the output view is cleared
                // rather than keeping the previous result.
                if (cursor != null) {
                  StringBuilder sb = new StringBuilder();
                  DatabaseUtils.dumpCursor(cursor, sb);
                  cursor.close();
                  res = sb.toString();
                }
              } catch (Exception ex) {
                res = "Error!\n" + ex.getMessage();
              }
              textView1.setText(res);
              break;
            }
            case Logging: {
              // The statement goes to the DatabaseLogger singleton's rawQuery, and its result is
              // handled the same way as in the other modes.
              DatabaseLogger logger = DatabaseLogger.getInstance();
              try {
                Cursor cursor = logger.rawQuery(sql, null);
                if (cursor != null) {
                  StringBuilder sb = new StringBuilder();
                  DatabaseUtils.dumpCursor(cursor, sb);
                  cursor.close();
                  res = sb.toString();
                }
              } catch (Exception ex) {
                res = "Error!\n" + ex.getMessage();
              }
              textView1.setText(res);
              break;
            }
          }        
      }
    });
    
    Button buttonDB = (Button)findViewById(R.id.buttonDB);
    buttonDB.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
    	  showDatabaseChooser(SQLiteLogActivity.this);
      }
    });
    
    Button buttonHistory = (Button)findViewById(R.id.buttonHistory);
    buttonHistory.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
    	  showHistoryChooser(SQLiteLogActivity.this);
      }
    });
    
    updateStatementLabel();
  }

 
  /**
   * Labels the input with the current mode's enum name, e.g. "SQL (sqlite) Statement: Logging";
   * onCreate calls it once, and because it is public other code can refresh the label after dbMode
   * changes.
   */
  public final void updateStatementLabel() {
    TextView textView2 = (TextView) findViewById(R.id.textView2);
    textView2.setText("SQL (sqlite) Statement: " + dbMode.toString());
  }

  

}
