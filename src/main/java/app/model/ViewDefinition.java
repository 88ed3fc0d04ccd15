/*
 * Builds a client-side view description from the map a server sends: raw definition text, an
 * optional parsed layout map, text and event templates, flags, parent links and event scripts.
 * Text templates are filled by replaceTokens and appendField, which replace each field label with
 * the record's formatted value. parseSearchResults turns a server search reply into MetaObject2
 * records and stores paging state on this object. Unless a record belongs to an offline-capable
 * template, it also writes the page to the local searchresult tables on a background thread.
 * Layout queries such as getRowView and findMetaOption read only the first section of a parsed
 * definition map.
 */
package app.model;

import app.aggregation2.DetailRow;
import app.aggregation2.TextDetailCell;
import app.logging.LoggedStatement;
import app.model.MetaField.FieldType;
import app.offline.sync.OfflineSyncManager;
import app.util.AppUtils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.bralevel.dashface.DashfaceApplication;
import de.infonova.ifas.R;

import app.util.JsonException;
import app.util.JsonUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ui.callbacks.Countable;

public class ViewDefinition implements Countable {
    /**
     * Shared application instance; appendField reads the localized date formats from its string
     * resources.
     */
    public DashfaceApplication app = DashfaceApplication.instance;
    /**
     * The server sends the view type as a number that the constructor uses as an index into
     * values(), so the order of these constants must match the server's numbering: 0 is DETAIL and
     * 2 is LIST.
     */
    public enum ViewType {DETAIL, LISTSEARCH, LIST, VIEWLIST, DETAIL_WITH_LIST, SELECTLIST,
        LISTSEARCHEXT, AGGREGATION, CALENDAR, SEARCHSELECT,
        SELECTLISTMULTI, SEARCHSELECTMULTI, EXTSEARCHSELECT, EXTSEARCHSELECTMULTI, DOCUMENT,
        METASEARCH, METASEARCHCALENDAR, FLEXIBLE_VIEW, CHART, TILE_COMMAND, WEB_VIEW, XXX, XXXX, XXXXX, XXXXXX, XXXXXXX};
    public String id;
    public String iconUrl;
    public String definition;
    public String description;
    public String name;
    public String subname;
    public String metaObjectId;
    public String textTemplate;
    public String textTemplateTo;
    public String textTemplateCc;
    public String textTemplateBcc;
    public String textTemplateHeader;
    public String searchId;
    /**
     * Parsed layout with "sections" and their "rows"; it stays null unless the definition is
     * non-empty, does not start with "{", and parses.
     */
    public Map<String, Object> definitionMap;
    /**
     * Maps event handler names to script text; after construction with a non-null map it is never
     * null, though it may be empty.
     */
    public Map<String, String> scripts;
    public ViewType viewType;
    public int sequenceNo;
    /**
     * Set by parseSearchResults from the latest reply, together with totalElems, page and
     * searchId; each call overwrites them.
     */
    public int total;
    public int totalElems;
    public int page;
    /**
     * Derived from the parsed definition, not read from the server map.
     */
    public boolean isMultiColumn;

    public String eventTemplateTitle;
    public String eventTemplateDescription;
    public String eventTemplateOrganizer;
    public String eventTemplateStart;
    public String eventTemplateEnd;
    public String eventTemplateLocation;
    public String eventTemplateAllDay;
    public boolean useGeoLocation;
    public boolean openInEditMode;
    public boolean enableBarcodeSearch;
    public boolean enableBarcodeAutoSearch;
    public boolean enableGpsSave;
    public boolean denyEmptySearch;
    public boolean createFollowsCreate;
    public boolean selectAutoSave;
    public int resultCount;
    public String printTemplate;
    /**
     * The three parent lists are non-null after construction with a non-null map, and empty when
     * the server sends none.
     */
    public List<Integer> parentPlaceholderIds;
    public List<String> parentIds;
    public List<Integer> parentSequenceNos;
    public boolean alwaysUpdateCalendar;
    public boolean showCalendarAppointmentCount;
    public StringBuilder buffer;
    public boolean closeDocumentOnSave;
    public boolean requiresSelection;
    
    @SuppressWarnings("unchecked")
	public ViewDefinition(Map<String, Object> serverViewDefinition) {
    	if (serverViewDefinition == null) return;
    	Object def = serverViewDefinition.get("Definition");
        if (def != null) {
        	definition = ((String)def);
        	// Empty text and text starting with "{" are kept only as the raw definition;
        	// definitionMap stays null for them.
        	if (definition == null || definition.equals("") || definition.startsWith("{")) {
        		
        	} else {
        		// Parse errors are printed and swallowed, leaving definitionMap null, so the row
        		// scan below is skipped.
        		try {
        		definitionMap = JsonUtil.parse(definition);
        		} catch (JsonException e) {
        			e.printStackTrace();
        		} catch (Exception e) {
        			e.printStackTrace();
        		}
        		
        		if (definition != null && !definition.equals("") && !definition.startsWith("{") && definitionMap != null) {
        			List<Map> sections = (List<Map>)definitionMap.get("sections");
        			if (sections != null) {
        				for (Map m : sections) {
        					if (m == null) continue;
        					List<Map> rows = (List<Map>)m.get("rows");
        					if (rows != null) {
        						for (Map n: rows) {
        							if (n == null) continue;
        							// The class name is compared after "Usis" is removed, so
        							// "UsisMultiColumnRow" and "MultiColumnRow" count alike.
        							String classname = ((String)n.get("class")).replace("Usis", "");
        							
        							// Set once any non-null row in any section is a
        							// MultiColumnRow; later rows do not clear it.
        							if (classname.equals("MultiColumnRow")) isMultiColumn = true;
        						}
        					}
        				}
        			}
        		}
        	}
        }
        
        def = serverViewDefinition.get("Description");
        if (def != null) {
        	description = ((String)def);
        }
       
        def = serverViewDefinition.get("IconURL");
        if (def != null) {
        	iconUrl = ((String)def);
        }
        
        def = serverViewDefinition.get("ViewType");
        if (def != null) {
        	// Number covers whichever numeric type the JSON parser produced; for example, 5
        	// selects SELECTLIST.
        	int viewTypeNum = ((Number)def).intValue();
        	viewType = ViewType.values()[viewTypeNum];
        }
        def = serverViewDefinition.get("SequenceNo");
        if (def != null) {
        	sequenceNo = ((Number)def).intValue();
        }
        def = serverViewDefinition.get("Id");
        if (def != null) {
        	 id = (String)def;
        } 
        
        def = serverViewDefinition.get("MetaObjectId");
        if (def != null) {
        	 metaObjectId = (String)def;
        }
        
        // Server lists are copied into fresh lists, so later changes to the server map do not
        // reach these fields.
        parentIds = new ArrayList<String>();
        List<String> parentIdList = (List<String>)serverViewDefinition.get("ParentIds");
        if (parentIdList != null && parentIdList.size() > 0) {
        	parentIds.addAll(parentIdList);
        }
        
        parentSequenceNos = new ArrayList<Integer>();
        List<Integer> sequenceNos = (List<Integer>)serverViewDefinition.get("ParentSequenceNos");
        if (sequenceNos != null && sequenceNos.size() > 0) {
        	parentSequenceNos.addAll(sequenceNos);
        }
        
        parentPlaceholderIds = new ArrayList<Integer>();
        List<Integer> parentPlaceholderIdList = (List<Integer>)serverViewDefinition.get("ParentPlaceholderIds");
        if (parentPlaceholderIdList != null && parentPlaceholderIdList.size() > 0) {
        	parentPlaceholderIds.addAll(parentPlaceholderIdList);
        }
        
        def = serverViewDefinition.get("Name");
        if (def != null) {
        	name = (String)def;
        }
        def = serverViewDefinition.get("Subname");
        if (def != null) {
        	subname = (String)def;
        }
        def = serverViewDefinition.get("TextTemplate");
        if (def != null) {
        	textTemplate = (String)def;
        }
        def = serverViewDefinition.get("TextTemplateHeader");
        if (def != null) {
        	textTemplateHeader = (String)def;
        }
        def = serverViewDefinition.get("TextTemplateTo");
        if (def != null) {
        	textTemplateTo = (String)def;
        }
        def = serverViewDefinition.get("TextTemplateCC");
        if (def != null) {
        	textTemplateCc = (String)def;
        }
        def = serverViewDefinition.get("TextTemplateBCC");
        if (def != null) {
        	textTemplateBcc = (String)def;
        }
        def = serverViewDefinition.get("UseGeoLocation");
        if (def != null) {
        	this.useGeoLocation = (Boolean)def;
        }

        def = serverViewDefinition.get("OpenInEditMode");
        if (def != null) {
        	this.openInEditMode = (Boolean)def;
        }
        
        
        // Script holds a JSON object mapping handler names to script text. A missing, empty or
        // unparsable value yields an empty map rather than null.
        Object oneScript = serverViewDefinition.get("Script");
        Map<String, String> scriptLoaded = null;
        if (oneScript != null) {
        	String str = oneScript.toString();
        	if (!str.equals("")) {
	        	try {
	        		ObjectMapper mas = new ObjectMapper(null, null, null);
	        		scriptLoaded = mas.readValue((String) oneScript, new TypeReference<HashMap<String, String>>(){});
	        	} catch (Exception e) {
	        		scriptLoaded = new HashMap<String, String>();
	        	}
        	} else scriptLoaded = new HashMap<String, String>();
        } else scriptLoaded = new HashMap<String, String>();
        
        scripts = scriptLoaded;
        
        if ((def = serverViewDefinition.get("EventTemplateTitle")) != null) {
            eventTemplateTitle = (String)def;
        }
        if ((def = serverViewDefinition.get("EventTemplateDescription")) != null) {
            eventTemplateDescription = (String)def;
        }
        if ((def = serverViewDefinition.get("EventTemplateOrganizer")) != null) {
            eventTemplateOrganizer = (String)def;
        }
        if ((def = serverViewDefinition.get("EventTemplateStart")) != null) {
            eventTemplateStart = (String)def;
        }
        if ((def = serverViewDefinition.get("EventTemplateEnd")) != null) {
            eventTemplateEnd = (String)def;
        }
        if ((def = serverViewDefinition.get("EventTemplateLocation")) != null) {
            eventTemplateLocation = (String)def;
        }
        if ((def = serverViewDefinition.get("EventTemplateAllDay")) != null) {
            eventTemplateAllDay = (String)def;
        }
        if ((def = serverViewDefinition.get("EnableBarcodeSearch")) != null) {
            this.enableBarcodeSearch = (Boolean)def;
        }
        if ((def = serverViewDefinition.get("EnableBarcodeAutoSearch")) != null) {
        	this.enableBarcodeAutoSearch = (Boolean)def;
        }
        if ((def = serverViewDefinition.get("EnableGPSSave")) != null) {
        	this.enableGpsSave = (Boolean)def;
        }
        if ((def = serverViewDefinition.get("DenyEmptySearch")) != null) {
        	this.denyEmptySearch = (Boolean)def;
        }
        if ((def = serverViewDefinition.get("CreateFollowsCreate")) != null) {
        	this.createFollowsCreate = (Boolean)def;
        }
        if ((def = serverViewDefinition.get("SelectAutoSave")) != null) {
        	this.selectAutoSave = (Boolean)def;
        }
        if ((def = serverViewDefinition.get("PrintTemplate")) != null) {
        	this.printTemplate = (String)def;
        }
        if ((def = serverViewDefinition.get("BackgroundImageUrl")) != null) {
        	String backgroundImageUrl = (String)def;
        }
        if ((def = serverViewDefinition.get("AlwaysUpdateCalendar")) != null) {
        	this.alwaysUpdateCalendar = (Boolean)def;
        }
        if ((def = serverViewDefinition.get("ShowCalendarAppointmentCount")) != null) {
        	this.showCalendarAppointmentCount = (Boolean)def;
        }
        if ((def = serverViewDefinition.get("CloseDocumentOnSave")) != null) {
        	this.closeDocumentOnSave = (Boolean)def;
        }
        
        // Icon loading runs on a new thread each time a definition is built, so the constructor
        // returns without waiting for it; iconUrl may be null when the server sent none.
        new Thread(new Runnable() {
			public void run() {
				AppUtils.loadIcon(iconUrl, id);
			}
		}).start();
    }
    /**
     * Builds row 0 of the first section. Only when that row is a TextDetailCell does it look for a
     * METAOPTION field whose label occurs in the cell's text or detail text. It returns the first
     * match in mo.fields iteration order, or null.
     */
    public MetaField findMetaOption(MetaObject mo) {
    	if (definitionMap == null) return null;
    	DetailRow dr = getRowView(definitionMap, 0);
    	if (dr != null && dr instanceof TextDetailCell) {
    		TextDetailCell tdc = (TextDetailCell)dr;
    		for (MetaField mf:mo.fields.values()) {
    			if (mf.fieldType != FieldType.METAOPTION) continue;
    			String name = mf.label;
    			if (tdc.getText() != null && tdc.getText().contains(name)) {
    				return mf;
    			}
    			if (tdc.getDetailText() != null && tdc.getDetailText().contains(name)) {
    				return mf;
    			}
    		}
    	}
    	return null;
    }
    /**
     * Fills field tokens into the raw definition text and parses the result; it returns null when
     * parsing fails with JsonException.
     */
    public Map<String, Object> resolveDefinition(Map<String, String> values, MetaObject mo) {
    	String def = this.replaceTokens(definition, values, mo);
    	
    	Map<String, Object> defMap = null;
    	try {
    		defMap = JsonUtil.parse(def);
    	} catch (JsonException e) {
    		e.printStackTrace();
    	}
    	
    	return defMap;
    }
    /**
     * Starts from the view name and replaces every field label found in it with that field's
     * formatted value, without XML escaping. A label whose key has no value in values is replaced
     * by an empty string.
     */
    public String buildText(MetaObject mo, Map<String, String> values) {
    	StringBuilder result = new StringBuilder(name);
    	for (MetaField mf:mo.fields.values()) {
    		String key = mf.name;
    		if (name.contains(mf.label)) {
    			appendField(result, key, values, mf, false);
    		}
    	}
    	return result.toString();
    }
	/**
	 * Reads the "SearchResult" map of a server reply. A null reply or a missing SearchResult gives
	 * an empty list without touching the paging state. Entries without "DataFields", or with an
	 * empty list, are skipped.
	 */
	public List<MetaObject2> parseSearchResults(Map<String, Object> searchResults, final String searchKey) {
		List<MetaObject2> result = new ArrayList<MetaObject2>();
		if (searchResults == null) return result;
		Object def;

		Map<String, Object> sr = (Map<String, Object>)searchResults.get("SearchResult");
		if (sr == null) return result;
		if ((def = sr.get("Page")) != null) {
			page = ((Number)def).intValue();
		}
		if ((def = sr.get("Total")) != null) {
        	total = ((Number)def).intValue();
        }
        if ((def = sr.get("SearchId")) != null) {
        	searchId = (def.toString());
        }
        if ((def = sr.get("TotalElems")) != null) {
        	totalElems = ((Integer)def);
        }
		List<Map<String, Object>> resultList = (List<Map<String, Object>>)sr.get("Result");
		boolean containsOfflineObject = false;
		if (resultList != null) {
	        for (int i = 0; i < resultList.size(); i++) {
	        	Map<String, Object> m = resultList.get(i);
	        	List<Map<String, String>> resultFields = (List<Map<String, String>>)m.get("DataFields");
	        	if (resultFields == null) continue;
	        	if (resultFields.size() == 0) continue;
	        	MetaObject2 o = new MetaObject2(resultFields);
	        	
	        	Object perm = m.get("CanDelete");
	        	if (perm != null) {
	        		o.canDelete = (Boolean)perm;
	        	}
	        	perm = m.get("CanModify");
	        	if (perm != null) {
	        		o.canModify = (Boolean)perm;
	        	}
	        	// A result with its own MetaObjectId is linked to the cached template of that id.
	        	// The template's name is added as METAOBJECT_NAME, which replaceTokens can insert,
	        	// and the key field's value becomes primaryKey.
	        	def = m.get("MetaObjectId");
	        	
							if (def != null) {
								o.metaObjectId = (String) def;
								final DataRepository dr = DataRepository.instance;
								// loadTemplates runs once for each result that carries a
								// MetaObjectId.
								dr.loadTemplates();
								MetaObject mo2 = dr.templates.get(o.metaObjectId);
								if (mo2 != null) {
									// One offline-capable record anywhere in the page is enough to
									// skip caching the whole page.
									if (mo2.isOfflineCapable()) {
										containsOfflineObject = true;
									}
									o.dataFields.put("METAOBJECT_NAME", mo2.name);
									if (mo2.getKeyField() != null) {
										o.primaryKey = o.dataFields
												.get(mo2.getKeyField().name);
									}
								}
							} else {
								// Records without an id of their own fall back to this view's
								// metaObjectId.
								o.metaObjectId = this.metaObjectId;
							}
	        	result.add(o);
	        }
		}
		
		// The cache writes run off the calling thread, and the method returns the list without
		// waiting for them.
		if (!containsOfflineObject) {
			final String metaId = this.id;
			// Capturing page now keeps this write tied to this reply even if a later call
			// overwrites the field.
			final int pageNumber = this.page;
			final List<MetaObject2> results = result;
			
			// save the searchresult
			try {
				// The outer thread only starts an inner thread at normal priority, and the inner
				// thread does the work.
				new Thread(new Runnable() {
					public void run() {
						Thread t = new Thread(new Runnable() {
							public void run() {
								// Opens or migrates the offline database on demand; if it is still
								// null, nothing is written.
								if (OfflineSyncManager.database == null || !OfflineSyncManager.database.isOpen()) {
									OfflineSyncManager.openOrMigrateDatabase();
								}
								if (OfflineSyncManager.database != null) {
									// Page 1 starts a new search, so earlier cached rows for this
									// view and search key are deleted first; later pages are
									// appended.
									if (pageNumber == 1) {
										OfflineSyncManager
										.deleteRows(
												"searchresult",
												"metaViewId=? AND searchKey=?",
												new String[] { metaId,
														searchKey });
									}
									if (OfflineSyncManager.database != null &&
											OfflineSyncManager.database.isOpen()) {
										OfflineSyncManager.database.beginTransaction();
										try {
											// The page number is formatted into the SQL text,
											// while the other four values are bound per row; for
											// example, page 3 yields VALUES (?, ?, 3, ?, ?).
											LoggedStatement stmntResult = new LoggedStatement(DataRepository.instance,
													OfflineSyncManager.database,
													String.format("INSERT INTO searchresult (metaViewId, searchKey, page, "
																			+ "canModify, canDelete) VALUES (?, ?, %d, ?, ?)",
																			pageNumber));
											LoggedStatement stmntField = new LoggedStatement(DataRepository.instance,
													OfflineSyncManager.database,
													"INSERT INTO searchresultfield (searchresultid, "
																			+ "name, value) VALUES (?, ?, ?)");
											stmntResult.closed = true;
											stmntField.closed = true;
											// Iterates over a copy made when the loop starts, not
											// over the list the caller received.
											for (MetaObject2 mo : new ArrayList<MetaObject2>(
														results)) {
												int index = 1;
												stmntResult.bindString(index++, metaId);
												stmntResult.bindString(index++, searchKey);
												stmntResult.bindLong(index++, mo.canModify ? 1 : 0);
												stmntResult.bindLong(index++, mo.canDelete ? 1 : 0);
												// The new row id links each field row in
												// searchresultfield to its result row.
												long searchResultId = stmntResult.executeInsert();
												stmntResult.reset();
												// A record with no dataFields still gets a result
												// row but no field rows.
												if (mo.dataFields == null) continue;
												
												Iterator<String> it = mo.dataFields.keySet().iterator();
												while (it.hasNext()) {
													String fieldKey = it.next();
		
													String val = mo.dataFields
													.get(fieldKey);
													// Null values are stored as empty strings.
													if (val == null) {
														val = "";
													}
													int index2 = 1;
													stmntField.bindLong(index2++,
													searchResultId);
													stmntField.bindString(index2++,
													fieldKey);
													stmntField.bindString(index2++,
													val);
		
													stmntField.executeInsert();
													// Resetting lets the same statement be bound again
													// for the next field.
													stmntField.reset();
												}
											}
											// The transaction is marked successful only after
											// every insert has completed; endTransaction in the
											// finally block ends it even when an insert throws.
											OfflineSyncManager.database.setTransactionSuccessful();
											stmntField.statement.close();
											stmntResult.statement.close();
										} finally {
											OfflineSyncManager.database.endTransaction();
										}
									}
								}
							}
						});
						t.setPriority(Thread.NORM_PRIORITY);
						t.start();
					}
				}).start();
			}
			catch (Exception ex) {
			}
		}
		return result;
	}

	/**
	 * Replaces every label of mo's fields that occurs in text with that field's formatted,
	 * XML-escaped value. It then replaces {METAOBJECT_NAME}, but only when values has that key. It
	 * returns null when text or mo is null. A label that is present but has no value is blanked
	 * out.
	 */
	public String replaceTokens(String text, Map<String, String> values,
			MetaObject mo) {
		if (text == null || mo == null) return null;
		StringBuilder buf = new StringBuilder(text);
		
		int pos;
		for (Iterator<String> it = mo.fields.keySet().iterator(); it.hasNext();) {
			String key = it.next();
			MetaField field = mo.fields.get(key);
			pos = buf.indexOf(field.label);
			
			if (buf.length() > 0 && pos != -1) {
				appendField(buf, key, field.label, values, field, true);
			}
		}
		pos = buf.indexOf("{METAOBJECT_NAME}");
		if (buf.length() > 0 && pos != -1) {
			if (values.containsKey("METAOBJECT_NAME")) {
				AppUtils.replaceAllInBuilder(buf, "{METAOBJECT_NAME}", 
						values.get("METAOBJECT_NAME"));
			}
		}
		return buf.toString();
	}
	
	/**
	 * Formats the value stored under key and replaces every occurrence of label in bldr with it.
	 * An absent or empty value replaces the label with an empty string and skips all formatting.
	 * Afterwards the two-character sequences backslash-n and backslash-t become real newline and
	 * tab characters.
	 */
	public void appendField(StringBuilder bldr, String key, String label, Map<String, String> values, 
			MetaField field, boolean escapeXml) {
		String val = "";
		if (values != null && values.get(key) != null) val = values.get(key);
		if (val.length() > 0) {
			// Date and time types are parsed and re-rendered in the display format; if parsing
			// yields null, the raw value is kept.
			if (field.fieldType == MetaField.FieldType.DATE || field.fieldType == FieldType.APPOINTMENT_START
					|| field.fieldType == FieldType.APPOINTMENT_END || field.fieldType == FieldType.TIME
					|| field.fieldType == FieldType.DATETIME) {
				Calendar cal = null;
				// A 19-character value is read in the full "MM/dd/yyyy HH:mm:ss" form for any of
				// these types.
				if (val.length() == 19) {
					String frm = "MM/dd/yyyy HH:mm:ss";
					cal = AppUtils.parseDate(val, frm);
				} else {
					if (field.fieldType == FieldType.DATE) {
						// A shorter DATE containing a slash is read as MM/dd/yyyy; any other DATE
						// is read in the localized date_format.
						String fromFormat = val.contains("/") ? "MM/dd/yyyy" : (String) app.getText(R.string.date_format);
						cal = AppUtils.parseDate(val, fromFormat);
					} else {
						// A TIME of exactly 5 characters is read as HH:mm and any other length as
						// HH:mm:ss; the remaining types use last_update_date_format.
						if (field.fieldType == FieldType.TIME) {
							String frm = "HH:mm";
							if (val.length() == 5) frm ="HH:mm";
							else frm = "HH:mm:ss";
							cal = AppUtils.parseDate(val, frm);
						} else cal = AppUtils.parseDate(val, (String) app.getText(R.string.last_update_date_format));
					}
				}
				if (cal != null) {
					// The output format depends only on the type: DATE uses date_format, TIME uses
					// HH:mm and the rest use last_update_date_format. For example, an 8-character
					// TIME read as HH:mm:ss is written back without seconds.
					if (field.fieldType == FieldType.DATE) {
						val = AppUtils.formatCalendar(cal, (String) app.getText(R.string.date_format));
					} else {
						if (field.fieldType == FieldType.TIME) {
							val = AppUtils.formatCalendar(cal, "HH:mm");
						} else val = AppUtils.formatCalendar(cal, (String) app.getText(R.string.last_update_date_format));
					}
				}
			}
			// Field-specific formatting and optional escaping apply to every non-empty value,
			// whether it is a date or not.
			val = field.formatValue(val);
			if (escapeXml) val = AppUtils.escapeXml(val);
		}
		AppUtils.replaceAllInBuilder(bldr, label, val);
		AppUtils.replaceAllInBuilder(bldr, "\\n", "\n");
		AppUtils.replaceAllInBuilder(bldr, "\\t", "\t");
	}
	/**
	 * Uses the field's own label as the token to replace.
	 */
	public void appendField(StringBuilder bldr, String key, Map<String, String> values, MetaField field, boolean escapeXml) {
		appendField(bldr, key, field.label, values, field, escapeXml);
	}
	@Override
	public int count() {
		return sequenceNo;
	}
	/**
	 * Builds the row at index in the first section only, creating it from the row's "class" name
	 * and binding its "attributes". It returns null when there are no sections, the section is
	 * null or has no rows, index is past the last row, the row is null, or createRow gives null.
	 * For example, with 2 rows, index 2 returns null because rows.size()-1 is 1.
	 */
	public DetailRow getRowView(Map<String, Object> def, int index) {
		List<Map> sections = (List<Map>)def.get("sections");
		if (sections == null) return null;
		Map<String, Object> section = sections.size() > 0 ? (Map<String, Object>)sections.get(0) : null;
		
		if (section != null) {
			List<Map> rows = (List<Map>)section.get("rows");
        	if (rows != null) {
        		if ((rows.size()-1) < index) return null;
				Map<String, Object> n = (Map<String, Object>)rows.get(index);
				if (n == null) return null;
				String classname = ((String)n.get("class"));
				DetailRow dr = DetailRow.createRow(classname);
				if (dr == null) return null;
				dr.bindFields(((Map<String, Object>)n.get("attributes")));
				return dr;
        	}
		}
		return null;
	}
	/**
	 * Returns the attributes map of the first row of the first section, or null when sections,
	 * that section, its rows or that row is null.
	 */
	public Map<String, Object> getRowAttributes(Map<String, Object> def) {
		List<Map> sections = (List<Map>)def.get("sections");
		if (sections == null) return null;
		Map<String, Object> section = (Map<String, Object>)sections.get(0);
		
		if (section != null) {
			List<Map> rows = (List<Map>)section.get("rows");
        	if (rows != null) {
				Map<String, Object> n = (Map<String, Object>)rows.get(0);
				if (n == null) return null;
				return ((Map<String, Object>)n.get("attributes"));
        	}
		}
		return null;
	}
	/**
	 * onSaveFinished always counts as present; any other name needs a non-null, non-empty script.
	 * For example, with scripts {onSave: ""}, hasScript("onSave") is false.
	 */
	public boolean hasScript(String name) {
		if (!name.equals("onSaveFinished") && (scripts == null || !scripts.containsKey(name)
				|| scripts.get(name) == null || scripts.get(name).length() == 0)) {
			return false;
		}
		return true;
	}
	/**
	 * Returns an empty string instead of null.
	 */
	public String getMetaObjectId() {
		return metaObjectId == null ? "" : metaObjectId;
	}
	/**
	 * Checks only the handler names that the view type supports; types outside the three groups,
	 * such as AGGREGATION or CHART, keep the empty array and return false. Because hasScript
	 * accepts onSaveFinished unconditionally, a DETAIL or DETAIL_WITH_LIST view returns true as
	 * soon as scripts has any entry.
	 */
	public boolean hasEventHandler() {
		if (scripts == null || scripts.size() == 0) return false;
		String[] methods = new String[0];
		
		if (viewType == ViewType.DETAIL || viewType == ViewType.DETAIL_WITH_LIST) {
			methods = new String[] {"onCreateView", "onViewIsShown", "onFieldChanged", "onLoadedDataFromUri", 
					"onNetworkStateChanged", "onStartEditing", "onSave", "onSaveFinished", "onDelete", "onMessageAnswered",
					"onKeyDown", "onSublistKeyDown", "onLocationRequestFinished", "onScriptSearchCompleted", "onSublistLoadCompleted",
					"onScriptSaveCompleted", "onActionIconClicked",
					"onSerialInterfaceInitialized", "onSerialInterfaceAnswerReceived", "onSerialInterfaceCancelled",
					"onRFIDChipScanned", "onSynchronisationCompleted", "onSublistFieldChanged", "onPrintRequested",
					"onBeaconRangeUpdate", "onEnterBeaconRegion", "onExitBeaconRegion", "onSublistItemDeleted", "onCloseRequested"};
		}
		if (viewType == ViewType.LIST || viewType == ViewType.LISTSEARCH || viewType == ViewType.LISTSEARCHEXT
				|| viewType == ViewType.METASEARCH || viewType == ViewType.EXTSEARCHSELECT || viewType == ViewType.EXTSEARCHSELECTMULTI
				|| viewType == ViewType.SEARCHSELECT || viewType == ViewType.SEARCHSELECTMULTI || viewType == ViewType.SELECTLIST || viewType == ViewType.SELECTLISTMULTI) {
			methods = new String[] {"onViewIsShown", "onMessageAnswered", "onSearch",
					"onSearchCompleted", "onKeyDown", "onLoadedDataFromUri", "onLocationRequestFinished", 
					"onScriptSearchCompleted", "onScriptSaveCompleted", "onSynchronisationCompleted",
					"onBeaconRangeUpdate", "onEnterBeaconRegion", "onExitBeaconRegion", "onCloseRequested"};
		}
		if (viewType == ViewType.CALENDAR || viewType == ViewType.METASEARCHCALENDAR) {
			methods = new String[] {"onViewIsShown", "onMessageAnswered",
					"onLoadedDataFromUri", "onLocationRequestFinished", "onScriptSearchCompleted", 
					"onScriptSaveCompleted", "onDateChanged", "onNetworkStateChanged", "onSynchronisationCompleted",
					"onBeaconRangeUpdate", "onEnterBeaconRegion", "onExitBeaconRegion", "onCloseRequested"};
		}
		for (String n : methods) {
			if (hasScript(n)) {
				return true;
			}
		}
		return false;
	}
}
