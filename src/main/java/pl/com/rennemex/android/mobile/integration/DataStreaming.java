/*
 * Moves import and export files between the device and either an FTP server or a folder on
 * external storage, choosing the medium and the folder from stored preferences.
 * selectReadyForImportFileNames lists candidate files through readFileList, drops names already
 * recorded by markFileNameAsImported and orders the rest by the timestamp in their names.
 * readFileFromFTP and readFileFromStorage fetch one file's text and may then move or delete it,
 * while writeXmlToFTP and writeXmlToHD store text under a given name. Each FTP path opens its own
 * connection, logs in and sets ASCII passive mode before touching files. Progress text is sent as
 * local broadcasts, and many failures surface as Exceptions whose message is a localized resource
 * string.
 */
package pl.com.rennemex.android.mobile.integration;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

import pl.com.rennemex.android.Android;
import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.java.LibJava;

@SuppressWarnings("WeakerAccess")
public final class DataStreaming {

    /**
     * Used as the log tag when readFileFromFTP cannot rename a downloaded file.
     */
    private static final String TAG = DataStreaming.class.getName();

    /**
     * Falls back to INTERFACE_DGCS_SYSTEM (0) when no system code is stored.
     */
    public static int getExtSystem(Context context) {
        // Import danych ze schematu DGCS lub schematu Biznesmen
        return Android.storage(context).getInt(context.getString(R.string.interface_system_key), DataStreamingSettings.INTERFACE_DGCS_SYSTEM);
    }

    public static int getMedium(Context context) {
        // Medium służące do importu danych
        // 1) FTP
        // 2) katalog na dysku twardym
        String medium = Android.storage(context).getString(context.getString(R.string.pref_export_import_key), context.getString(R.string.pref_export_import_default));
        // Only the stored value "2", or a null one, selects the storage folder; any other string,
        // such as "1", maps to INTERFACE_FTP. When the preference is unset, the default also comes
        // from a string resource, so that resource decides the medium.
        return medium == null || medium.equals("2") ? DataStreamingSettings.INTERFACE_HD : DataStreamingSettings.INTERFACE_FTP;
    }

    public static String getMediumDir(Context context) {
        // Nazwa katalogu z plikami
        String mediumPath = Android.storage(context).getString(context.getString(R.string.medium_dir_key), "");
        if (mediumPath != null && !mediumPath.isEmpty()) {
            // bez znaków, które mogą sprawić problemy we FTP
            mediumPath = mediumPath.replaceAll(File.separator, "_").replaceAll(" ", "_");
            // Spaces are already underscores by this point, so trim only strips other leading or
            // trailing whitespace such as tabs or newlines.
            return mediumPath.trim();
        } else {
            return "";
        }
    }

    /**
     * Like the user and password getters below, this returns an empty string when nothing is
     * stored, and connect and login are then attempted with that empty value.
     */
    public static String getFtpHost(Context context) {
        // Adres serwera FTP
        return Android.storage(context).getString(context.getString(R.string.ftp_host_key), "");
    }

    public static String getFtpUser(Context context) {
        // Nazwa użytkownika FTP
        return Android.storage(context).getString(context.getString(R.string.ftp_user_key), "");
    }

    public static String getFtpPassword(Context context) {
        // Hasło dostępu do serwera FTP
        return Android.storage(context).getString(context.getString(R.string.ftp_password_key), "");
    }

    /**
     * Records fileName in a single semicolon-separated preference, newest first, and stamps the
     * current time as the last import date. Example: with "a.xml" stored, marking "b.xml" gives
     * "b.xml;a.xml", and marking "a.xml" again leaves the string unchanged.
     */
    public static void markFileNameAsImported(Context context, String fileName) {
        // Dopisywanie nazw zaimportowanych plików do parametru
        String imported = Android.storage(context).getString(context.getString(R.string.imported_file_names_xml_key), null);
        if (imported != null && !imported.isEmpty()) {
            // The presence test is a substring match on the whole joined string, the same test
            // selectReadyForImportFileNames uses for filtering.
            if (!imported.contains(fileName)) {
                imported = fileName + ";" + imported;
            }
        } else {
            imported = fileName;
        }
        // The timestamp is refreshed on every call, even for a name already present, which pushes
        // back the three-day reset in selectReadyForImportFileNames. apply() writes
        // asynchronously.
        Android.storage(context).edit().putString(context.getString(R.string.imported_file_names_xml_key), imported).
                putLong(context.getString(R.string.import_last_date_key), Calendar.getInstance().getTimeInMillis()).apply();
    }

    /**
     * Returns names from the current medium that are not yet in the imported list, sorted with the
     * earliest timestamp first. Returns null when the medium lists nothing or when every listed
     * name is already imported. Exceptions from readFileList (storage state, folder, FTP connect
     * or login) propagate unchanged.
     */
    public static List<String> selectReadyForImportFileNames(final Context context, String fileNamePrefix, String fileNameExt) throws Exception {
        // Filtrowanie nazw plików,
        // by usunąć już zaimportowane pliki z listy
        long now = Calendar.getInstance().getTimeInMillis();
        // 1000 * 60 * 60 * 24 * 3 is 259,200,000 ms (three days), which still fits in an int. When
        // the last import date is older than that, or was never stored (default 0), the imported
        // list is removed and the date reset to now, so earlier names become eligible again.
        if (now - Android.storage(context).getLong(context.getString(R.string.import_last_date_key), 0) > 1000 * 60 * 60 * 24 * 3) {
            // lista zaimportowanych nazw starsza niż 3 dni jest czyszczona
            Android.storage(context).edit().remove(context.getString(R.string.imported_file_names_xml_key)).
                    putLong(context.getString(R.string.import_last_date_key), now).apply();
        }
        // Read after the possible reset, so a cleared list yields null here and every listed file
        // is kept.
        String imported = Android.storage(context).getString(context.getString(R.string.imported_file_names_xml_key), null);
        List<String> fileNamesList = readFileList(context, fileNamePrefix, fileNameExt);
        if (fileNamesList != null) {
            // Sized to the full listing; slots past count stay null and are skipped when the list
            // is rebuilt below.
            String[] fileNames = new String[fileNamesList.size()];
            int count = 0;
            if (imported == null) {
                for (String fileName : fileNamesList) {
                    fileNames[count] = fileName;
                    count++;
                }
            } else {
                for (String fileName : fileNamesList) {
                    // A name matching any part of the stored string is excluded. Example: with
                    // "b.xml;a.xml" stored, a listed "a.xml" is dropped and "c.xml" is kept.
                    if (!imported.contains(fileName)) {
                        fileNames[count] = fileName;
                        count++;
                    }
                }
            }

            // count is zero when every listed name was already imported, and that case is reported
            // as null, the same as an empty listing.
            if (count > 0) {
                fileNamesList = new ArrayList<>();
                for (int i = 0; i < fileNames.length; i++) {
                    if (fileNames[i] != null) {
                        fileNamesList.add(fileNames[i]);
                    }
                }
                // Orders names by the timestamp in the third underscore-separated part, after its
                // extension is cut at the last dot. Example: for "P_X_T.xml", the text T is parsed
                // with the pattern yyyy.MM.dd.HH.mm.ss.SSS.
                Collections.sort(fileNamesList, new Comparator<String>() {
                    @Override
                    public int compare(String fileName1, String fileName2) {
                        // Porównanie według daty z trzeciego członu nazwy (yyyy.MM.dd.HH.mm.ss.SSS)
                        if (fileName1 == null || fileName1.isEmpty()) {
                            return -1;
                        } else if (fileName2 == null || fileName2.isEmpty()) {
                            return 1;
                        } else {
                            String[] fileName1Arguments = fileName1.split("_");
                            String[] fileName2Arguments = fileName2.split("_");
                            String fileName1Last = null;
                            String fileName2Last = null;
                            // Only names that split into exactly three parts with a non-empty last
                            // part carry a timestamp; "P_X.xml" and "P_X_Y_T.xml" do not.
                            if (fileName1Arguments.length == 3 && !fileName1Arguments[2].isEmpty()) {
                                fileName1Last = fileName1Arguments[2];
                            }
                            if (fileName2Arguments.length == 3 && !fileName2Arguments[2].isEmpty()) {
                                fileName2Last = fileName2Arguments[2];
                            }
                            // Returns -1 whenever the first name lacks a timestamp, and 1 when
                            // only the second one does.
                            if (fileName1Last == null) {
                                return -1;
                            } else if (fileName2Last == null) {
                                return 1;
                            } else {
                                // If the third part has no dot, lastIndexOf returns -1 and
                                // substring throws, so the timestamp part must carry an extension.
                                fileName1Last = fileName1Last.substring(0, fileName1Last.lastIndexOf('.'));
                                fileName2Last = fileName2Last.substring(0, fileName2Last.lastIndexOf('.'));
                                // The millisecond difference is reduced with Long.signum, so a
                                // large gap cannot overflow the int result. What happens with text
                                // that does not fit the pattern depends on LibJava.asDate.
                                long time = LibJava.asDate(fileName1Last, "yyyy.MM.dd.HH.mm.ss.SSS").getTimeInMillis() - LibJava.asDate(fileName2Last, "yyyy.MM.dd.HH.mm.ss.SSS").getTimeInMillis();
                                return Long.signum(time);
                            }
                        }
                    }
                });
                return fileNamesList;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Lists file names in their original case whose lower-cased form starts with the prefix and
     * ends with the extension, taken from either the storage folder or the FTP working directory.
     * Both arguments must be non-null. Returns null rather than an empty list when nothing
     * matches.
     */
    private static List<String> readFileList(final Context context, final String fileNamePrefix, final String fileNameExt) throws Exception {
        final List<String> result = new ArrayList<>();
        // Lower-casing both sides makes the match case-insensitive. Example: prefix "imp" and
        // extension ".xml" accept "IMP_1_T.XML".
        final String filePrefixLowerCase = fileNamePrefix.toLowerCase();
        final String fileExtensionLowerCase = fileNameExt.toLowerCase();
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        // getMedium returns only these two values, so exactly one branch runs.
        switch (getMedium(context)) {
            case DataStreamingSettings.INTERFACE_HD: {
                // Import z katalogu na dysku twardym
                // Sprawdzamy czy jest dostęp do katalogu
                String externalStorage = Environment.getExternalStorageState();
                // A read-only mount is also rejected, with its own message.
                switch (externalStorage) {
                    case Environment.MEDIA_MOUNTED:
                        break;
                    case Environment.MEDIA_MOUNTED_READ_ONLY:
                        throw new Exception(context.getString(R.string.ext_storage_read_not_granted));
                    default:
                        throw new Exception(context.getString(R.string.ext_storage_unavailable));
                }

                // The folder sits directly under the external storage root, and an empty medium
                // dir means the root itself.
                File externalDir = new File(Environment.getExternalStorageDirectory(), DataStreaming.getMediumDir(context));
                if (!externalDir.exists()) {
                    throw new Exception(context.getString(R.string.interface_dir_not_found));
                }

                // This is a progress message only; the listing below reads names, not file
                // contents.
                broadcastManager.sendBroadcast(new Intent(DataStreamingSettings.STREAMING_ACTION_MESSAGE)
                        .putExtra(DataStreamingSettings.STREAMING_MESSAGE, context.getString(R.string.interface_file_download)));

                FileFilter fileFilter = new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        String fileName = file.getName().toLowerCase();
                        return file.isFile() && fileName.startsWith(filePrefixLowerCase) && fileName.endsWith(fileExtensionLowerCase);
                    }
                };
                File[] files = externalDir.listFiles(fileFilter);
                for (File file : files) {
                    result.add(file.getName());
                }
            }
            break;
            case DataStreamingSettings.INTERFACE_FTP: {
                // Import z zasobów FTP
                broadcastManager.sendBroadcast(new Intent(DataStreamingSettings.STREAMING_ACTION_MESSAGE)
                        .putExtra(DataStreamingSettings.STREAMING_MESSAGE, context.getString(R.string.interface_ftp_connect)));

                FTPClient ftpClient = new FTPClient();
                try {
                    ftpClient.connect(DataStreaming.getFtpHost(context));
                    int ftpReply = ftpClient.getReplyCode();
                    // isPositiveCompletion accepts only 2xx greeting codes. Any other reply is
                    // thrown inside the try, so the catch disconnects and prefixes the
                    // connect-error text to the server's reply.
                    if (!FTPReply.isPositiveCompletion(ftpReply)) {
                        String replyString = ftpClient.getReplyString();
                        throw new Exception(replyString);
                    }
                } catch (Exception e) {
                    ftpClient.disconnect();
                    throw new Exception(context.getString(R.string.ftp_connect_error) + Android.lineSeparator() + e.getMessage());
                }

                broadcastManager.sendBroadcast(new Intent(DataStreamingSettings.STREAMING_ACTION_MESSAGE)
                        .putExtra(DataStreamingSettings.STREAMING_MESSAGE, context.getString(R.string.interface_ftp_login)));

                // login returns false on rejection rather than throwing, hence the explicit check.
                boolean success = ftpClient.login(DataStreaming.getFtpUser(context), DataStreaming.getFtpPassword(context));
                if (!success) {
                    throw new Exception(context.getString(R.string.ftp_login_error));
                }

                broadcastManager.sendBroadcast(new Intent(DataStreamingSettings.STREAMING_ACTION_MESSAGE)
                        .putExtra(DataStreamingSettings.STREAMING_MESSAGE, context.getString(R.string.interface_file_download)));

                // ASCII type and passive mode are set before any listing or transfer; in passive
                // mode the client opens the data connection.
                ftpClient.setFileType(FTP.ASCII_FILE_TYPE);
                ftpClient.enterLocalPassiveMode();
                String mediumDir = DataStreaming.getMediumDir(context);
                if (!mediumDir.isEmpty()) {
                    // The return value is not checked here, so if the directory change fails the
                    // listing comes from the current directory.
                    ftpClient.changeWorkingDirectory(mediumDir);
                }
                // Only regular files are kept; directories, such as the accepted and rejected
                // subfolders, are skipped.
                for (FTPFile ftpFile : ftpClient.listFiles()) {
                    if (ftpFile != null && ftpFile.getType() == FTPFile.FILE_TYPE) {
                        String fileName = ftpFile.getName().toLowerCase();
                        if (fileName.startsWith(filePrefixLowerCase) && fileName.endsWith(fileExtensionLowerCase)) {
                            result.add(ftpFile.getName());
                        }
                    }
                }

                // Logout and disconnect errors are ignored because the listing is already
                // complete.
                if (ftpClient.isConnected()) {
                    try {
                        ftpClient.logout();
                        ftpClient.disconnect();
                    } catch (IOException ignored) {
                    }
                }
            }
            break;
        }

        // Returns null rather than an empty list when nothing matched.
        return result.isEmpty() ? null : result;
    }

    /**
     * Uploads fileContents as UTF-8 bytes under fileName into the configured FTP directory. Empty
     * contents do nothing, not even connect, and fileContents must be non-null. Each stage fails
     * with its own resource message: connect, login, directory change, then transfer.
     */
    public static void writeXmlToFTP(Context context, String fileContents, String fileName) throws Exception {
        // Zapisanie zawartości (fileName)
        if (!fileContents.isEmpty()) {
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
            broadcastManager.sendBroadcast(new Intent(DataStreamingSettings.STREAMING_ACTION_MESSAGE)
                    .putExtra(DataStreamingSettings.STREAMING_MESSAGE, context.getString(R.string.interface_ftp_connect)));

            FTPClient ftpClient = new FTPClient();
            try {
                ftpClient.connect(DataStreaming.getFtpHost(context));
                int ftpReply = ftpClient.getReplyCode();
                if (!FTPReply.isPositiveCompletion(ftpReply)) {
                    String replyString = ftpClient.getReplyString();
                    throw new Exception(replyString);
                }
            } catch (Exception e) {
                // Disconnects before rethrowing, so no open socket is left after a failed connect
                // or a bad greeting.
                ftpClient.disconnect();
                throw new Exception(context.getString(R.string.ftp_connect_error) + Android.lineSeparator() + e.getMessage());
            }

            broadcastManager.sendBroadcast(new Intent(DataStreamingSettings.STREAMING_ACTION_MESSAGE)
                    .putExtra(DataStreamingSettings.STREAMING_MESSAGE, context.getString(R.string.interface_ftp_login)));

            boolean success = ftpClient.login(DataStreaming.getFtpUser(context), DataStreaming.getFtpPassword(context));
            if (!success) {
                throw new Exception(context.getString(R.string.ftp_login_error));
            }

            ftpClient.setFileType(FTP.ASCII_FILE_TYPE);
            ftpClient.enterLocalPassiveMode();
            String mediumDir = DataStreaming.getMediumDir(context);
            if (!mediumDir.isEmpty()) {
                // Przejście do żądanego folderu na FTP
                success = ftpClient.changeWorkingDirectory(mediumDir);
                // Here the folder must already exist on the server; a failed directory change
                // stops the upload.
                if (!success) {
                    throw new Exception(context.getString(R.string.ftp_adm_error));
                }
            }

            broadcastManager.sendBroadcast(new Intent(DataStreamingSettings.STREAMING_ACTION_MESSAGE)
                    .putExtra(DataStreamingSettings.STREAMING_MESSAGE, context.getString(R.string.interface_file_upload)));

            InputStream in = null;
            try {
                in = new ByteArrayInputStream(fileContents.getBytes("UTF-8"));
                // storeFile returns false on a negative server reply. The reply text is thrown,
                // but the catch below replaces it with the generic transfer-error message.
                if (!ftpClient.storeFile(fileName, in)) {
                    throw new Exception(ftpClient.getReplyString());
                }
            } catch (Exception e) {
                throw new Exception(context.getString(R.string.ftp_transfer_error));
            } finally {
                if (in != null) {
                    in.close();
                }
                // Runs after both success and failure, closing the stream first and then ending
                // the session.
                if (ftpClient.isConnected()) {
                    try {
                        ftpClient.logout();
                        ftpClient.disconnect();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
    }

    /**
     * Downloads fileName from the configured FTP directory and returns its text. The directory
     * must contain both the accepted and the rejected subfolders, otherwise nothing is read. After
     * a successful read, unless the delete preference (default true) is off, the file is renamed
     * into the accepted subfolder.
     */
    public static String readFileFromFTP(Context context, String fileName) throws Exception {
        // Pobranie zawartości (fileName)
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        broadcastManager.sendBroadcast(new Intent(DataStreamingSettings.STREAMING_ACTION_MESSAGE)
                .putExtra(DataStreamingSettings.STREAMING_MESSAGE, context.getString(R.string.interface_ftp_connect)));

        FTPClient ftpClient = new FTPClient();
        try {
            ftpClient.connect(DataStreaming.getFtpHost(context));
            int ftpReply = ftpClient.getReplyCode();
            if (!FTPReply.isPositiveCompletion(ftpReply)) {
                String replyString = ftpClient.getReplyString();
                throw new Exception(replyString);
            }
        } catch (Exception e) {
            ftpClient.disconnect();
            throw new Exception(context.getString(R.string.ftp_connect_error) + Android.lineSeparator() + e.getMessage());
        }

        broadcastManager.sendBroadcast(new Intent(DataStreamingSettings.STREAMING_ACTION_MESSAGE)
                .putExtra(DataStreamingSettings.STREAMING_MESSAGE, context.getString(R.string.interface_ftp_login)));

        boolean success = ftpClient.login(DataStreaming.getFtpUser(context), DataStreaming.getFtpPassword(context));
        if (!success) {
            throw new Exception(context.getString(R.string.ftp_login_error));
        }

        broadcastManager.sendBroadcast(new Intent(DataStreamingSettings.STREAMING_ACTION_MESSAGE)
                .putExtra(DataStreamingSettings.STREAMING_MESSAGE, context.getString(R.string.interface_file_download)));

        ftpClient.setFileType(FTP.ASCII_FILE_TYPE);
        ftpClient.enterLocalPassiveMode();
        String mediumDir = DataStreaming.getMediumDir(context);
        if (!mediumDir.isEmpty()) {
            success = ftpClient.changeWorkingDirectory(mediumDir);
            if (!success) {
                throw new Exception(context.getString(R.string.interface_dir_not_found));
            }
        }

        // sprawdzenie czy istnieją katalogi zaimportowane/niezaimportowane
        boolean importedFolderExists = false;
        boolean notImportedFolderExists = false;
        // Scans only the subdirectories of the working directory for the two fixed folder names,
        // comparing names case-sensitively.
        for (FTPFile ftpFile : ftpClient.listFiles()) {
            if (ftpFile != null && ftpFile.getType() == FTPFile.DIRECTORY_TYPE) {
                if (DataStreamingSettings.INTERFACE_FTP_DIR_ACCEPTED.equals(ftpFile.getName())) {
                    importedFolderExists = true;
                }
                if (DataStreamingSettings.INTERFACE_FTP_DIR_REJECTED.equals(ftpFile.getName())) {
                    notImportedFolderExists = true;
                }
            }
        }
        // Both folders must exist; if either is missing, the method stops before any download.
        if (!importedFolderExists || !notImportedFolderExists) {
            throw new Exception(context.getString(R.string.ftp_adm_error));
        }

        // The whole file is buffered in memory, and toString decodes it with the platform default
        // charset, while uploads use UTF-8.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        success = false;
        try {
            success = ftpClient.retrieveFile(fileName, outputStream);
            if (success) {
                // The finally block still runs after this return, so the rename and the logout
                // happen once the content is already captured.
                return outputStream.toString();
            } else {
                String replyString = ftpClient.getReplyString();
                throw new Exception(replyString);
            }
        } catch (Exception e) {
            // Rewrapping keeps only the message, so the original exception type and stack trace
            // are not carried.
            throw new Exception(e.getLocalizedMessage());
        } finally {
            outputStream.close();
            if (ftpClient.isConnected()) {
                try {
                    // success is true only after retrieveFile succeeded, so a failed download
                    // never moves the file.
                    if (success && Android.storage(context).getBoolean(context.getString(R.string.pref_import_xml_del_key), true)) {
                        // The target path joins the subfolder name and fileName with
                        // File.separator ("/" on Android). A failed rename is only logged, and the
                        // content is still returned.
                        if (!ftpClient.rename(fileName, DataStreamingSettings.INTERFACE_FTP_DIR_ACCEPTED + File.separator + fileName)) {
                            Log.e(TAG, ftpClient.getReplyString());
                        }
                    }
                    ftpClient.logout();
                    ftpClient.disconnect();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Reads fileName from the configured folder on external storage and returns its text, or ""
     * when reading throws an IOException. The storage must be mounted read-write and the folder
     * must exist, otherwise the method throws.
     */
    public static String readFileFromStorage(Context context, String fileName) throws Exception {
        // Pobranie zawartości (fileName)
        // Sprawdzamy czy jest dostęp do karty pamięci
        String externalStorage = Environment.getExternalStorageState();
        switch (externalStorage) {
            case Environment.MEDIA_MOUNTED:
                break;
            case Environment.MEDIA_MOUNTED_READ_ONLY:
                throw new Exception(context.getString(R.string.ext_storage_read_not_granted));
            default:
                throw new Exception(context.getString(R.string.ext_storage_unavailable));
        }

        File externalDir = new File(Environment.getExternalStorageDirectory(), DataStreaming.getMediumDir(context));
        if (!externalDir.exists()) {
            throw new Exception(context.getString(R.string.interface_dir_not_found));
        }

        LocalBroadcastManager.getInstance(context)
                .sendBroadcast(new Intent(DataStreamingSettings.STREAMING_ACTION_MESSAGE)
                        .putExtra(DataStreamingSettings.STREAMING_MESSAGE, context.getString(R.string.interface_file_download)));

        File file = new File(externalDir, fileName);
        boolean success = false;
        try {
            String content = Android.getFileContent(file);
            success = true;
            return content;
        } catch (IOException e) {
            // success stays false on this path, so the finally block keeps the file.
            return "";
        } finally {
            // only a file that was read is deleted
            if (success && Android.storage(context).getBoolean(context.getString(R.string.pref_import_xml_del_key), true)) {
                file.delete();
            }
        }
    }

    /**
     * Writes fileContents as UTF-8 to fileName inside the configured storage folder; empty
     * contents skip everything, including the storage check. The folder must already exist; it is
     * not created.
     */
    public static void writeXmlToHD(Context context, String fileContents, String fileName) throws Exception {
        // Zapisanie zawartości (fileName)
        if (!fileContents.isEmpty()) {
            // Sprawdzamy czy jest dostęp do karty pamięci
            String state = Environment.getExternalStorageState();
            switch (state) {
                case Environment.MEDIA_MOUNTED:
                    break;
                case Environment.MEDIA_MOUNTED_READ_ONLY:
                    throw new Exception(context.getString(R.string.ext_storage_write_not_granted));
                default:
                    throw new Exception(context.getString(R.string.ext_storage_unavailable));
            }

            // The upload message is broadcast before the folder check, so a missing-folder error
            // can follow it.
            LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(new Intent(DataStreamingSettings.STREAMING_ACTION_MESSAGE)
                            .putExtra(DataStreamingSettings.STREAMING_MESSAGE, context.getString(R.string.interface_file_upload)));

            File externalDir = new File(Environment.getExternalStorageDirectory(), DataStreaming.getMediumDir(context));
            if (!externalDir.exists()) {
                throw new Exception(context.getString(R.string.interface_dir_not_found));
            }

            try {
                // FileOutputStream truncates an existing file of the same name, so an earlier
                // export under that name is replaced.
                FileOutputStream stream = new FileOutputStream(new File(externalDir, fileName));
                stream.write(fileContents.getBytes("UTF-8"));
                stream.flush();
                stream.close();
            } catch (Exception e) {
                // Any failure while opening or writing is rethrown with only its localized
                // message.
                throw new Exception(e.getLocalizedMessage());
            }
        }
    }

}
