/*
 * Shows one file attachment as a detail row and handles how that file is picked, copied for
 * editing, cached privately and tracked while it moves between device and server. bindFields reads
 * the row's configuration map and then inflates the layout. Only after that call are textView, the
 * icon, summary, progress and button views set, so getText, setFileState and the download
 * callbacks depend on it having run. Picking a file or confirming an edit goes through onUri,
 * which writes path, name, size and an Uploading state into the shared DownloadItem and saves it.
 * setFileState turns a CacheState into an icon, a label and an animation, and the
 * DownloadListener2 callbacks and pollDownloadStatus feed progress back into those views.
 */
package app.aggregation2;

import app.offline.sync.OfflineSyncManager;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.RootViewActivity;
import de.infonova.ifas.R;

import app.model.enums.CacheState;
import app.download.binary.DownloadItem;
import app.download.binary.DownloadListener2;
import app.util.AppUtils;
import ui.callbacks.UriListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * Represents a row composed of image and description
 */
public class BinaryDetailRow extends DetailRow implements DownloadListener2, UriListener, Cloneable {

    /**
     * Caption taken from the "title" entry. setEditingStyle adds or removes the " *" marker on the
     * displayed text only, never on this field.
     */
    private String title;

    /**
     * Holds the raw "filename" entry from bindFields, or a sanitized name when set through
     * setFileName.
     */
    private String fileName;
    /**
     * The "filename" entry with every curly brace removed, so "{docName}" becomes "docName".
     */
    private String filenameField;
    private String contenttype;

    /**
     * The attach and edit buttons appear only when both this flag and fieldEditable are true.
     */
    private boolean editable;

    /**
     * Maximum thumbnail height in pixels, applied to the thumbnail view when bindFields inflates
     * the layout.
     */
    private int maxCellHeight;
    private String thumbnailField;
    private String sourceField;
    private String sourcePathField;
    private String sourceFieldValue;
    private String sourcePathFieldValue;
    private String thumbnailPathField;
    private boolean fieldEditable;

    /**
     * Holds either a content URI string or a plain file path. cacheAttachment chooses how to open
     * it by the "content" prefix, and hasAttachment only checks it for null.
     */
    private String attachmentFilePath;
    /**
     * Copy of the cached file in the "editing" folder, made by the edit button. onUri(null) hashes
     * this copy to detect changes.
     */
    private File localFile;

	private TextView textView;

    /**
     * File URI of the private copy written by cacheAttachment.
     */
    private Uri localUri;

    private ImageView thumbnailView2, iconView;
    private ImageView editButton;
	private TextView summaryView;

    /**
     * Starts as NONE, so the setFileState call inside bindFields first shows the download icon and
     * label.
     */
    private CacheState fileState = CacheState.NONE;

    /**
     * Shared upload and download record. The attach result, the edit button and cacheAttachment
     * all dereference it, so it must be set before any of them runs.
     */
    private DownloadItem binaryFileModel;
    /**
     * Id that pollDownloadStatus looks up in the system DownloadManager.
     */
    private long downloadId;
    private long contentLength;

    private ProgressBar progressBar;

	private TextView progressText;
    private ImageView attachButton;

    public void setLoadImmediately(boolean loadImmediately) {

	}

	/**
	 * Copies the file at the model's localPath into files/editing under the model's file name,
	 * keeps that copy in localFile, and hands it to an external editor. Before doing so it
	 * registers this row as the current activity's nfcHandler.
	 */
	private final View.OnClickListener editClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			final File f;
			((RootViewActivity) DashfaceApplication.instance.currentActivity).nfcHandler = BinaryDetailRow.this;
			DownloadItem fileModel = getBinaryFileModel();

			// Stays null when the copy throws or the target is missing afterwards, so localFile is
			// then null as well.
			File tmp = null;
			try (FileInputStream in = new FileInputStream(fileModel.localPath)) {
				File dir = new File(DashfaceApplication.instance.getFilesDir(), "editing");

				if (!dir.isDirectory()) {
					dir.mkdirs();
				}

				// A name such as "../x" throws here. The catch below handles it, leaving tmp null
				// and creating no file.
				File target = resolveInDirectory(dir, fileModel.fileName);
				try (FileOutputStream out = new FileOutputStream(target)) {
					final byte[] buffer = new byte[1024];
					int size = 0;
					// Copies in 1 KB chunks until read reports end of stream.
					while ((size = in.read(buffer)) > 0) {
						out.write(buffer, 0, size);
					}
				}

				tmp = target;
				if (!tmp.exists()) {
					tmp = null;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			f = tmp;
			localFile = f;

			AppUtils.openFileForEdit((RootViewActivity) DashfaceApplication.instance.currentActivity, f);
		}
	};

	private final View.OnClickListener attachClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
            ((RootViewActivity) DashfaceApplication.instance.currentActivity).nfcHandler = BinaryDetailRow.this;
			// Opens a chooser limited to local, openable content of any type. The result comes
			// back under REQUEST_CODE_EDIT.
			Intent intent = new Intent("android.intent.action.GET_CONTENT");
			intent.putExtra("android.intent.extra.LOCAL_ONLY", true);
			intent.setType("*/*");
			intent.addCategory(Intent.CATEGORY_OPENABLE);
            Log.d("dashface", String.valueOf(contenttype));
			((RootViewActivity) DashfaceApplication.instance.currentActivity).startActivityForResult(Intent.createChooser(
					intent, "Test"), AppUtils.REQUEST_CODE_EDIT);
		}
	};

    /**
     * Called after onActivityResult with the chosen file, or with null to check the edited localFile for changes
     */
	@Override
	public void onUri(final Uri uri) {
		// A null URI means the editor has returned. The dialog appears only when the MD5 of the
		// edited copy differs from the stored contentHash, compared ignoring case.
		if (uri == null) {
			if (localFile != null && localFile.exists()) {
				try {
					String hash = OfflineSyncManager.computeFileMd5(localFile);

					if (!hash.equalsIgnoreCase(binaryFileModel.contentHash)) {
						AlertDialog.Builder builder = new AlertDialog.Builder(((RootViewActivity) DashfaceApplication.instance.currentActivity));
						builder.setTitle(R.string.information)
								.setMessage(
										R.string.binary_file_changed_note)
								.setCancelable(false)
								.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
									}
								})
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										// OK points the model at the edited copy, stores its new
										// size and hash, resets progress, marks it Uploading,
										// clears downloadId and saves. Cancel leaves the model
										// untouched.
										textView.setText(localFile.getPath());
										attachmentFilePath = localFile.getPath();
										getBinaryFileModel().localPath = localFile.getPath();
										binaryFileModel.fileName = localFile.getName();
										binaryFileModel.status = DownloadItem.Status.Waiting;
										binaryFileModel.downloadedBytes = 0;
                                        binaryFileModel.setState(DownloadItem.State.Uploading);
										binaryFileModel.contentLength = localFile.length();
										binaryFileModel.contentHash = hash;
										binaryFileModel.downloadId = "";
                                        getBinaryFileModel().save();
										dialog.cancel();
									}
								});
						AlertDialog alert = builder.create();
						alert.show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			// The raw URI path is shown at once. It is replaced with the display name or file path
			// once permission is granted; if permission is denied, only this text changes.
			textView.setText(uri.getPath());

			OfflineSyncManager.requestPermission((RootViewActivity) DashfaceApplication.instance.currentActivity,
					Manifest.permission.READ_EXTERNAL_STORAGE, granted -> {
							if (granted) {
								try {
									// Content URIs keep the URI string itself as localPath.
									// contentHash is not touched in this branch, unlike the
									// file-path branch below.
									if (uri.toString().startsWith("content")) {
										String displayName = OfflineSyncManager.getDisplayName(DashfaceApplication.instance, uri);
										long length = 0;

										// without a MIME type the size is taken from the resolved file path
										if (DashfaceApplication.instance.getContentResolver().getType(uri) == null) {
											String filePath = OfflineSyncManager.getFilePathFromUri(DashfaceApplication.instance, uri);
											if (filePath != null) {
												File file = new File(filePath);
												length = file.length();
											}
										} else {
											// Takes the size from the OpenableColumns.SIZE column
											// of the first result row.
											Cursor cursor = DashfaceApplication.instance.getContentResolver().query(uri, null, null, null, null);
											if (null != cursor) {
												int index = cursor.getColumnIndex(OpenableColumns.SIZE);
												cursor.moveToFirst();
												length = cursor.getLong(index);
												cursor.close();
											}
										}

										textView.setText(displayName);

										attachmentFilePath = uri.toString();
										getBinaryFileModel().localPath = uri.toString();
										binaryFileModel.fileName = displayName;
										binaryFileModel.contentLength = length;
									} else {
										// Non-content URIs are resolved to a file path, which
										// provides name, size and MD5. If hashing fails, the
										// earlier hash stays and the model is still saved.
										String filePath = OfflineSyncManager.getFilePathFromUri(getContext(), uri);
										File file = new File(filePath);

										textView.setText(filePath);

										attachmentFilePath = filePath;
										getBinaryFileModel().localPath = filePath;
										binaryFileModel.fileName = file.getName();
										binaryFileModel.contentLength = file.length();

										try {
											binaryFileModel.contentHash = OfflineSyncManager.computeFileMd5(file);
										} catch (Exception e) {
											e.printStackTrace();
										}
									}

									// Both branches end by resetting progress and queuing the
									// model for upload.
									binaryFileModel.status = DownloadItem.Status.Waiting;
									binaryFileModel.downloadedBytes = 0;
                                    binaryFileModel.setState(DownloadItem.State.Uploading);
									binaryFileModel.downloadId = "";

                                    getBinaryFileModel().save();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
					});
		}
	}

	/**
	 * super.clone gives a shallow copy, so the clone shares views, listeners and binaryFileModel
	 * with this row. Any CloneNotSupportedException is rethrown unchanged through sneakyThrow.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Rethrows the given throwable unchanged without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is erased at runtime, so the cast never fails and a checked exception passes through
		// without a throws clause. The RuntimeException return type lets callers write "throw
		// sneakyThrow(e)".
		throw (T) thrown;
	}

	/**
	 * Resolves the given file name inside the directory, rejecting names that lead outside of it.
	 */
	private static File resolveInDirectory(File dir, String name) throws IOException {
		File file = new File(dir, name);
		// The separator is appended so that a sibling such as "editing2/x" cannot pass the prefix
		// test. For example, "../x" resolves to files/x, which does not start with
		// "files/editing/", so it is rejected.
		String base = dir.getCanonicalPath() + File.separator;
		if (!file.getCanonicalPath().startsWith(base)) {
			throw new IOException("Invalid file name: " + name);
		}
		return file;
	}

	public Uri getLocalUri() {
        return localUri;
    }

    public CacheState getFileState() {
        return fileState;
    }

    public String getFileName() {
		return fileName;
	}

	public long getContentLength() {
		return contentLength;
	}

	/**
	 * Returns the name stored on the model, which onUri and cacheAttachment overwrite.
	 */
	public String getUploadFilename() {
		return binaryFileModel.fileName;
	}

	public void setLocalUri(Uri localUri) {
        this.localUri = localUri;
    }

    public void setFileName(String fileName) {
		// TODO Fix the file name it should be a valid one without any spaces
		this.fileName = fileName.replaceAll("[^a-zA-Z0-9.-]", "_");
	}

	public void setContentLength(long contentLength) {
		this.contentLength = contentLength;
	}

    public long getDownloadID() {
        return downloadId;
	}

	public void setDownloadID(long downloadId) {
		this.downloadId = downloadId;
	}

    public DownloadItem getBinaryFileModel() {
        return binaryFileModel;
    }

    public void setBinaryFileModel(DownloadItem binaryFileModel) {
        this.binaryFileModel = binaryFileModel;
    }

	private String getUploadAttachmentFilePath() {
		return attachmentFilePath;
	}

	public void setContenttype(String contenttype) {
		this.contenttype = contenttype;
	}

	public String getContenttype() {
		return contenttype;
	}

	public void setFieldEditable(boolean fieldEditable) {
		// OR-assignment means that once this is true, later calls with false never reset it.
		this.fieldEditable |= fieldEditable;
	}

	public int getMaxCellHeight() {
		return maxCellHeight;
	}

	private void setMaxCellHeight(int maxCellHeight) {
		this.maxCellHeight = maxCellHeight;
	}

	public String getThumbnailField() {
		return thumbnailField;
	}

	public void setThumbnailField(String thumbnailField) {
		this.thumbnailField = thumbnailField;
	}

	public String getSourceField() {
		return sourceField;
	}

	private void setSourceField(String sourceField) {
		this.sourceField = sourceField;
	}

	public String getSourceFieldValue() {
		return sourceFieldValue;
	}

	public void setSourceFieldValue(String sourceFieldValue) {
		this.sourceFieldValue = sourceFieldValue;
	}

	public String getSourcePathField() {
		return sourcePathField;
	}

	private void setSourcePathField(String sourcePathField) {
		this.sourcePathField = sourcePathField;
	}

	public String getSourcePathFieldValue() {
		return sourcePathFieldValue;
	}

	public void setSourcePathFieldValue(String sourcePathFieldValue) {
		this.sourcePathFieldValue = sourcePathFieldValue;
	}

	public String getThumbnailPathField() {
		return thumbnailPathField;
	}

	public String getFilenameField() {
		return filenameField;
	}

	public void setThumbnailPathField(String thumbnailPathField) {
		this.thumbnailPathField = thumbnailPathField;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getText() {
		// Reads the displayed text, so this requires bindFields to have set textView.
		return textView.getText().toString();
	}

	public void setText(String text) {
		if (textView != null) {
            // Turns literal backslash-n sequences from the configuration into real line breaks. A
            // multi-line value switches the view to multi-line, and nothing switches it back.
            String value = text.replace("\\n", "\n");
            if (value.contains("\n")) {
            	textView.setSingleLine(false);
            }

			textView.setText(value);
		}
	}

	@Override
	public void setEditingStyle(boolean editing) {
		// For required rows, editing appends " *" unless the text already ends with "*". Leaving
		// edit mode removes exactly two characters, so "Invoice" becomes "Invoice *" and then
		// "Invoice" again.
		if (required) {
            String title = null;
            if (editing) {
                if (!getText().endsWith("*")) {
                    title = String.format("%s *", getText());
                    setText(title);
                }
            } else {
                if (getText().endsWith(" *")) {
                    title = getText().substring(0, getText().length() - 2);
                    setText(title);
                }
            }
        }

        // The download area is hidden while editing. The edit button also needs the model to be in
        // the Cached state, because editing copies its local file.
        if (editing) {
			findViewById(R.id.downloadContainer).setVisibility(View.GONE);

			if (editable && fieldEditable) {
				attachButton.setVisibility(View.VISIBLE);
				if (binaryFileModel != null && binaryFileModel.state == DownloadItem.State.Cached) {
					editButton.setVisibility(View.VISIBLE);
				}
			}
		} else {
			findViewById(R.id.downloadContainer).setVisibility(View.VISIBLE);
			attachButton.setVisibility(View.GONE);
			editButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void bindFields(Map<String, Object> map) {
		// A null map returns before the layout is inflated, which leaves every view field null.
		if (map == null) return;

		Object field = map.get("sourceField");
		if (field != null) {
			setSourceField((String) field);
		}

        Object value = map.get("title");
        if (value != null) {
            setTitle((String) value);
            setText(getTitle());
        }

        field = map.get("sourcePathField");
        if (field != null) {
        	setSourcePathField((String) field);
        }

        field = map.get("thumbnailField");
        if (field != null) {
            setThumbnailField((String) field);
        }

        field = map.get("thumbnailPathField");
        if (field != null) {
            setThumbnailPathField((String) field);
        }

        field = map.get("maxCellHeight");
        if (field != null) {
            // Casting to Number accepts any numeric type the map holds.
            setMaxCellHeight(((Number) field).intValue());
        }

        field = map.get("editable");
        if (field != null) {
            // Only the number 1 counts as true; any other number makes the row not editable.
            setEditable((((Number) field).intValue() == 1));
        }

        field = map.get("filename");
        if (field != null) {
            String filename = (String) field;
            fileName = filename;
            // Strips the braces from the configured name, as described on the filenameField field.
            filenameField = filename.replace("{", "").replace("}", "");
        }

        field = map.get("contenttype");
        if (field != null) {
            setContenttype((String) field);
        }

        field = map.get("loadImmediately");
        if (field != null){
            setLoadImmediately((((Number) field).intValue() == 1));
        }

        field = map.get("rowId");
        if (field != null){
            rowId = (String) field;
        }

        // The layout is inflated after all fields are read, so maxCellHeight and the title are
        // known when the views are set up.
        final View view = LayoutInflater.from(DashfaceApplication.instance).inflate(R.layout.binary_detail_row, this, true);
        if (view != null) {
			textView = (TextView) view.findViewById(android.R.id.title);
			thumbnailView2 = (ImageView) view.findViewById(R.id.thumbNailView);
            thumbnailView2.setMaxHeight(maxCellHeight);

            iconView = (ImageView) view.findViewById(android.R.id.icon2);
			summaryView = (TextView) view.findViewById(android.R.id.summary);
            progressBar = (ProgressBar) view.findViewById(R.id.progressBarDownload);
			progressText = (TextView) view.findViewById(R.id.progressText);

            attachButton = (ImageView) view.findViewById(R.id.setAttachmentView);
            attachButton.setOnClickListener(attachClickListener);

            editButton = (ImageView) view.findViewById(R.id.editBinaryView);
            editButton.setOnClickListener(editClickListener);

            if (getTitle() != null) {
                textView.setText(getTitle());
            }

            // Draws the current state now that the icon and summary views exist.
            setFileState(fileState);
        }
	}

	/**
	 * Copies the attached file, from a content URI or a path, into app-private storage under a
	 * name the model builds from appId, metaObjectId and the upload filename. It then points the
	 * model at that copy for upload and records metaObjectLoadId. Only the view updates are posted
	 * to the UI thread.
	 */
	public void cacheAttachment(final String appId, final String metaObjectId) {
		try {
			InputStream in = null;

			if (getUploadAttachmentFilePath().startsWith("content")) {
				in = DashfaceApplication.instance.getContentResolver().openInputStream(Uri.parse(getUploadAttachmentFilePath()));
			} else {
				in = new FileInputStream(getUploadAttachmentFilePath());
			}

			// Both streams are closed by try-with-resources, even when the copy fails.
			try (InputStream source = in;
					OutputStream out = DashfaceApplication.instance.openFileOutput(binaryFileModel.buildFileName(appId, metaObjectId, getUploadFilename()),
							Context.MODE_PRIVATE)) {
				final byte[] buffer = new byte[1024];
				int size = 0;
				while ((size = source.read(buffer)) > 0) {
					out.write(buffer, 0, size);
				}
			}

			// openFileOutput writes into getFilesDir, so building the same name here finds the
			// file just written.
			final File file = new File(DashfaceApplication.instance.getFilesDir(), binaryFileModel
                    .buildFileName(appId, metaObjectId, getUploadFilename()));
			if (file.exists()) {

                ((RootViewActivity) DashfaceApplication.instance.currentActivity).runOnUiThread(new Runnable() {
					public void run() {
						setFileState(CacheState.CACHED);
						setLocalUri(Uri.fromFile(file));
					}
				});

				binaryFileModel.localPath = file.getPath();
				binaryFileModel.fileName = file.getName();
				binaryFileModel.status = DownloadItem.Status.Waiting;
				binaryFileModel.downloadedBytes = 0;
                binaryFileModel.setState(DownloadItem.State.Uploading);
				binaryFileModel.contentLength = file.length();
				// The hash is taken from the private copy after it has been written.
				binaryFileModel.contentHash = OfflineSyncManager.computeFileMd5(file);
				binaryFileModel.downloadId = "";
				binaryFileModel.metaObjectLoadId = metaObjectId;

                binaryFileModel.save();
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setFileState(CacheState fileState) {
		this.fileState = fileState;

		// Drops any animation left from an earlier state, such as the REQUESTING spin, before the
		// new state is drawn.
		iconView.setAnimation(null);

		if (this.fileState == CacheState.CACHED) {
			iconView.setImageResource(R.drawable.navigation_next_item);
			iconView.setVisibility(View.VISIBLE);
            summaryView.setText(R.string.open);
		}
		// Only CACHED, MISSING and NONE change the summary label. REQUESTING, REQUESTED and
		// DOWNLOADING keep whatever text it had.
		if (this.fileState == CacheState.MISSING || this.fileState == CacheState.NONE) {
			iconView.setImageResource(R.drawable.av_download);
			iconView.setVisibility(View.VISIBLE);
            summaryView.setText(R.string.download);
		}
		if (this.fileState == CacheState.REQUESTING) {
            iconView.setImageResource(R.drawable.navigation_refresh);
            iconView.setVisibility(View.VISIBLE);

            // Rotates around the icon's centre, from 0 to 360 degrees.
            final RotateAnimation rotateAnimation = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF,
                    0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setInterpolator(new LinearInterpolator()); // performs linear
            // interpolation
            rotateAnimation.setRepeatCount(Animation.INFINITE); // repeats animation indefinitely
            rotateAnimation.setDuration(700); // take almost a second for one complete rotation

            iconView.startAnimation(rotateAnimation);
        }
        if (this.fileState == CacheState.REQUESTED) {
            iconView.setImageResource(R.drawable.av_download);
            iconView.setVisibility(View.VISIBLE);
        }
		if (this.fileState == CacheState.DOWNLOADING) {
            iconView.setImageResource(R.drawable.av_download);
			iconView.setVisibility(View.VISIBLE);

            // Moves the icon down by a third of its current height, for example 16 px for a 48 px
            // icon. Before layout the height is 0, so the icon does not move.
            TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, iconView.getHeight() / 3);
            translateAnimation.setRepeatCount(Animation.INFINITE);
            translateAnimation.setDuration(1200);
            iconView.startAnimation(translateAnimation);
		}
	}

	private void setEditable(boolean editable) {
		this.editable = editable;
	}

	/**
	 * Decodes on a new thread and posts the bitmap to the UI thread. Before bindFields the
	 * thumbnail view is null and nothing is shown.
	 */
	public void setImageFromBase64Async(final String leftImage) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final byte[] decodedString = Base64.decode(leftImage, Base64.DEFAULT);

                BitmapFactory.Options opt = new BitmapFactory.Options();
                // Gives the decoder a 16 KB scratch buffer.
                opt.inTempStorage = new byte[16 * 1024];

                final Bitmap decodedBitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length, opt);

                ((RootViewActivity) DashfaceApplication.instance.currentActivity).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (thumbnailView2 != null) {
                            thumbnailView2.setImageBitmap(decodedBitmap);
                        }
                    }
                });
            }
        }).start();
	}

	@Override
	public void onStart() {
        // Reveals the progress bar and text that onSuccess and onFailure hide again.
        progressBar.setVisibility(View.VISIBLE);
		progressText.setVisibility(View.VISIBLE);
	}

	@Override
	public void onProgress(float percent, long downloaded, long total) {
		progressBar.setProgress((int) percent);

		progressText.post(new Runnable() {
			public void run() {
				// Uses integer division by 1024, so 51200 of 204800 bytes shows as "50/200
				// KBytes".
				progressText.setText(downloaded / 1024 + "/" + total / 1024 + " KBytes");
			}
		});
	}

	@Override
	public void onSuccess(DownloadItem downloadItem) {
		// Resets the progress views before switching to the CACHED state, which shows the "open"
		// label.
		progressBar.setVisibility(View.GONE);
		progressBar.setProgress(0);

		progressText.setVisibility(View.GONE);
		progressText.setText("");

		setFileState(CacheState.CACHED);
	}

	@Override
	public void onFailure(DownloadItem downloadItem) {
		progressBar.setVisibility(View.GONE);
		progressBar.setProgress(0);

		progressText.setVisibility(View.GONE);
		progressText.setText("");

		// A failed transfer shows the download icon and label again.
		setFileState(CacheState.MISSING);
	}

	public boolean hasAttachment() {
		// True after onUri's permission callback or a confirmed edit has stored a path.
		return attachmentFilePath != null;
	}

    /**
     * Each call runs one status query on a new thread. While the download is pending or running,
     * it sleeps 500 ms and posts another call to the UI thread, which starts a fresh thread. Any
     * other status, or no matching row, ends the polling.
     */
    public void pollDownloadStatus() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                DownloadManager dm = AppUtils.getDownloadManager();
                DownloadManager.Query query = new DownloadManager.Query().setFilterById(getDownloadID());
                Cursor c = dm.query(query);

                if (c == null) return;

                if (!c.moveToFirst()) {
                    c.close();
                    return;
                }
                if (c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_PENDING) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    ((RootViewActivity) DashfaceApplication.instance.currentActivity).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pollDownloadStatus();
                        }
                    });
                } else if (c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_RUNNING) {
                    long total = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    long downloaded = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));

                    if (total > 0 && downloaded > 0) {
                        // For example, 300 of 1200 bytes gives 25, shown as "25 %" in the summary
                        // view.
                        final int progress = (int) (downloaded * 100 / total);

                        ((RootViewActivity) DashfaceApplication.instance.currentActivity).runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                summaryView.setText(progress + " %");

                            }
                        });
                    }

                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    ((RootViewActivity) DashfaceApplication.instance.currentActivity).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pollDownloadStatus();
                        }
                    });
                }
                // The cursor is closed after the next round has been scheduled. The early returns
                // above only happen when there is no cursor or it has no row.
                c.close();
            }
        }).start();
    }
}
