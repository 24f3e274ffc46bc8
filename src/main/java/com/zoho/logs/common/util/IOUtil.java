/*
 * Static helpers for local file and stream I/O. They close sockets, selectors, streams, readers
 * and writers, logging failures instead of throwing them. They load properties, text, bytes, JSON
 * and YAML from files, write text files, and list, filter, size, rename and delete files and
 * directories. The filter helpers return null when the directory is missing, and deleteFiles
 * accepts that null, so a filter result can be passed straight into deletion. YAML file parsing
 * runs through one private parseYAML, which can install FileNameConstructor to tag mappings with
 * their source path; the two share the static fileKeyExists flag, which the constructor sets and
 * the parse records and clears.
 */
package com.zoho.logs.common.util;

import com.csvreader.CsvReader;
import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.shaded.org.yaml.snakeyaml.LoaderOptions;
import com.zoho.logs.shaded.org.yaml.snakeyaml.Yaml;
import com.zoho.logs.shaded.org.yaml.snakeyaml.constructor.Constructor;
import com.zoho.logs.shaded.org.yaml.snakeyaml.constructor.SafeConstructor;
import com.zoho.logs.shaded.org.yaml.snakeyaml.nodes.MappingNode;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.Writer;
import java.net.Socket;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

public class IOUtil {

    private static final Logger LOGGER = Logger.getLogger(IOUtil.class.getName());
    /**
     * Result codes returned by renameFile, so callers can tell a missing directory (0) from a
     * failed rename (2).
     */
    private static final int RENAME_FILE_NOT_EXIST = 0;
    private static final int RENAME_FILE_SUCCESSFUL = 1;
    private static final int RENAME_FILE_FAILURE = 2;

    private static final int DEFAULT_MAX_ALIAS_FOR_REST = 100;
    /**
     * Read once from a fresh LoaderOptions when the class loads, so it equals the YAML library's
     * own alias limit; every parseYAML overload without a key uses it unless the caller passes a
     * limit.
     */
    private static final int DEFAULT_MAX_ALIAS_FOR_COLLECTIONS = new LoaderOptions().getMaxAliasesForCollections();

    /**
     * Alias limit applied only to the keyed parse in parseYAMLAndAssignFileKey.
     */
    private static final int MAX_ALIAS_FOR_COLLECTIONS = 100;

    /**
     * Throws so that even a reflective call cannot create an instance; every member is static.
     */
    private IOUtil() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * Used to rebuild a full path from a listing's folder and name, as in
     * filterFilesLastModifiedTime.
     */
    public static final String FILE_SEP = File.separator;

    /**
     * Set by FileNameConstructor during a parse and cleared by the private parseYAML right after
     * it, which then adds the _dev_fileKeyExists marker. Because it is a static field, it is
     * shared by all callers.
     */
    public static boolean fileKeyExists = false;

    public static void closeSocket(Socket sock, String keyStr) {
        if (sock == null) {
            return;
        }

        try {
            sock.close();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while closing the socket for " + keyStr, e);
        }
    }

    /**
     * Closes the channel of the first key the selector's key set yields, then the selector itself.
     * If several channels are registered, the others are not closed by this method. An already
     * closed selector is skipped, because its key set cannot be read once it is closed.
     */
    public static void closeChannelAndSelector(Selector selector, String keyStr) {
        if (selector == null || selector.isOpen() == false) {
            return;
        }

        try {
            SelectionKey key = selector.keys().isEmpty() ? null : selector.keys().iterator().next();
            if (key != null) {
                key.channel().close();
            }
            selector.close();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while closing the socket for " + keyStr, e);
        }
    }

    public static void cancelSelectionKey(SelectionKey sk) {
        if (sk == null) {
            return;
        }
        sk.cancel();
    }

    public static void closeStream(InputStream is) {
        if (is == null) {
            return;
        }
        try {
            is.close();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while closing the input stream", e);
        }
    }

    public static void closeStream(OutputStream os) {
        try {
            if (os == null) {
                return;
            }
            os.close();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured while closing the output stream", e);
        }
    }
    
    public static void closeReader(CsvReader reader) {
        try {
            if (reader == null) {
                return;
            }
            reader.close();
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE,"Exception occured while closing the csv reader",e);
        }
    }
    
    public static void closeReader(Reader reader) {
        try {
            if (reader == null) {
                return;
            }
            reader.close();
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE,"Exception occured while closing the reader",e);
        }
    }

    public static void closeWriter(Writer writer) {
        try {
            if (writer == null) {
                return;
            }
            writer.close();
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE,"Exception occured while closing the writer",e);
        }
    }

    /**
     * Unlike the close*Stream helpers, these two let the IOException reach the caller;
     * closeSilently wraps the Closeable overload to log it instead.
     */
    public static void close(Selector selector) throws IOException {
        if (selector != null) {
            selector.close();
        }
    }
    
    public static void close(Closeable closeable) throws IOException {
        if (closeable != null) {
            closeable.close();
        }
    }
    
    /**
     * Catches Exception rather than only IOException, so a runtime failure in close is logged too.
     */
    public static void closeSilently(Closeable closeable) {
        try {
            close(closeable);
        }catch(Exception e) {
            LOGGER.log(Level.SEVERE,"Exception occured while closing "+closeable,e);
        }
    }

    /**
     * Properties is a Hashtable of Object keys and values, so the raw cast is needed to copy it
     * into a String map; entries loaded from a file are strings.
     */
    public static Map<String, String> getLoadedPropertiesMap(String fileName) throws Exception {
        return new HashMap<>((Map)getLoadedProperties(fileName));
    }
    
    public static Properties getLoadedProperties(String fileName) throws IOException {
        return getLoadedProperties(new File(fileName));
    }

    public static Properties getLoadedProperties(File propFile) throws IOException {
        Properties props = new Properties();
        getLoadedProperties(props, propFile);
        return props;
    }

    /**
     * Fills the caller's Properties from the file and closes the stream in finally, so a parse
     * error still releases the file handle before the IOException propagates.
     */
    private static void getLoadedProperties(Properties prop, File propFile) throws IOException {
        InputStream propStream = null;
        try {
            propStream = new FileInputStream(propFile);
            prop.load(propStream);
        } finally {
            closeStream(propStream);
        }
    }

    /**
     * The caller's stream is closed here even when loading fails, so the caller must not reuse it.
     */
    public static Map<String, String> getLoadedPropertiesMap(InputStream propStream) throws Exception {
        Properties props = new Properties();
        try {
            props.load(propStream);
        } finally {
            closeStream(propStream);
        }
        return new HashMap<>((Map)props);
    }

    public static List readFileAsList(String filePath) throws LogException, IOException {
        validateFilePath(filePath);
        return readFileAsList(new File(filePath));
    }

    /**
     * Rejects a path that contains "../" or the upper-case percent-encoded form of it; any other
     * spelling passes. Only the String overloads of readFileAsList and readFileAsProp call it.
     */
    private static void validateFilePath(String filePath) throws LogException {
        if (filePath.contains("../") || filePath.contains("%2E%2E%2F")) {
            throw new LogException(LogException.LogErrorCodes.INVALID_PATH, "Invalid file path is provided as input. This leads to path traversal. Path: " + filePath);
        }
    }

    public static boolean deleteDir(String dirName) {
        return deleteDir(new File(dirName));
    }

    public static void deleteDir(String[] dirToBeRemoved) {
        for (String dir : dirToBeRemoved) {
            deleteDir(dir);
        }
    }

    /**
     * Deletes depth first: children are removed before their parent, because File.delete fails on
     * a non-empty directory. The first child that cannot be deleted stops the walk and returns
     * false, leaving the remaining entries in place. A plain file skips the loop and is deleted
     * directly.
     */
    public static boolean deleteDir(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }

        return dir.delete();
    }

    /**
     * Adds up file lengths recursively through subdirectories. Directories themselves add nothing,
     * and a path that is not a directory returns 0.
     */
    public static long getFolderSize(File directory) {
        long length = 0;
        if (directory.isDirectory()) {
            for (File file : directory.listFiles()) {
                if (file.isFile()) {
                    length += file.length();
                } else {
                    length += getFolderSize(file);
                }
            }
        }
        return length;
    }

    public static int getDiskUsagePercentage() {
        return getDiskUsagePercentage(new File(System.getProperty("user.home")));
    }

    public static int getDiskUsagePercentage(String dir) {
        return getDiskUsagePercentage(new File(dir));
    }

    /**
     * A missing directory is only logged, and the computation still runs. Both sizes are cut to
     * whole gigabytes before the ratio is taken. For example, a total of 500 and a free space of
     * 123 give 24.6% available, truncated to 24, so 76 is returned; the truncation rounds usage
     * up.
     */
    private static int getDiskUsagePercentage(File home) {
        if (!home.exists()) {
            LOGGER.log(Level.INFO, "Directory does not exists {0}", home.getAbsolutePath());
        }
        int totalSpace = (int) SizeUtil.covertBytesToGB(home.getTotalSpace());
        int freeSpace = (int) SizeUtil.covertBytesToGB(home.getFreeSpace());

        float availablePercentage = (((float) freeSpace / (float) totalSpace) * 100);
        int usagePercentage = 100 - (int) availablePercentage;

        LOGGER.log(Level.INFO, "Dir : {0} Total Disk Size = {1}GB Free Disk Size = {2}GB Disk Usage = {3}%", new Object[]{home, totalSpace, freeSpace, usagePercentage});
        return usagePercentage;
    }

    /**
     * The buffer is sized from available(), and readFully then reads exactly that many bytes.
     * Bytes are decoded with the platform default charset, and both streams are closed in finally.
     */
    public static String getContentFromStream(InputStream is) throws IOException {
        DataInputStream dis = null;
        try {
            byte[] dataBytes = new byte[is.available()];

            dis = new DataInputStream(is);
            dis.readFully(dataBytes);

            String fileContent = new String(dataBytes);
            return fileContent;
        } finally {
            closeStream(is);
            closeStream(dis);
        }
    }

    /**
     * Drops lines whose first character is '#'; a '#' after leading spaces, and blank lines, are
     * kept. The reader is closed by try-with-resources.
     */
    public static List<String> readFileAsList(File file) throws IOException {
        List<String> list = new ArrayList<>(10);

        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            String line;

            while ((line = br.readLine()) != null) {
                if (!line.startsWith("#")) {
                    list.add(line);
                }
            }
            LOGGER.log(Level.FINER, "List to be returned is {0}", list);
        }
        return list;
    }

    public static Properties readFileAsProp(String file) throws LogException, IOException {
        validateFilePath(file);
        return readFileAsProp(new File(file));
    }

    public static Properties readFileAsProp(File file) throws IOException {
        Properties prop = new Properties();
        try (FileInputStream fis = new FileInputStream(file)) {
            prop.load(fis);
        }
        return prop;
    }

    public static String readFileAsStr(String filePath) throws IOException {
        return readFileAsStr(new File(filePath));
    }

    public static String readFileAsStr(File file) throws IOException {
        byte[] byteArr = readFile(file);
        return new String(byteArr);
    }

    /**
     * File.lastModified returns 0 for a path that does not exist, so such a path reads as the
     * oldest possible time.
     */
    public static Long lastModifiedTime(String filePath) {
        return new File(filePath).lastModified();
    }

    /**
     * Allocates the buffer from file.length() cast to int and fills it with readFully, which
     * throws EOFException if fewer bytes can be read. All three streams are closed in finally,
     * whatever the outcome.
     */
    public static byte[] readFile(File file) throws IOException {
        LOGGER.log(Level.FINER, "Reading file {0}.", new Object[]{file});

        DataInputStream dis = null;
        BufferedInputStream bis = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            bis = new BufferedInputStream(fis);
            dis = new DataInputStream(bis);

            byte[] dataBytes = new byte[(int) file.length()];
            dis.readFully(dataBytes);

            return dataBytes;
        } finally {
            closeStream(fis);
            closeStream(bis);
            closeStream(dis);
        }
    }

    public static void writeFile(String fileName, String fileContent) throws IOException {
        writeFile(new File(fileName), false, fileContent);
    }

    public static void writeFile(File file, String fileContent) throws IOException {
        writeFile(file, false, fileContent);
    }

    /**
     * Passes createDir false, so the parent directory must already exist or FileWriter throws.
     */
    public static void writeFile(File file, boolean isAppend, String fileContent) throws IOException {
        createDirAndWriteFile(file, isAppend, fileContent, false);
    }

    public static void createDirAndWriteFile(File file, String fileContent) throws IOException {
        createDirAndWriteFile(file, false, fileContent, true);
    }

    public static void createDirAndWriteFile(File file, boolean isAppend, String fileContent) throws IOException {
        createDirAndWriteFile(file, isAppend, fileContent, true);
    }
    
    /**
     * With createDir true, the parent directory chain is made first. The content is written with
     * the platform default charset, appended when isAppend is set or replacing the file otherwise,
     * and the writer is closed even if write fails.
     */
    public static void createDirAndWriteFile(File file, boolean isAppend, String fileContent, boolean createDir) throws IOException {
        if(createDir) {
            File parentFile = file.getParentFile();
            createDirIfNotExists(parentFile.getAbsolutePath());
        }
        
        FileWriter writer = null;
        try {
            writer = new FileWriter(file, isAppend);
            writer.write(fileContent);
        } finally {
            closeWriter(writer);
        }
    }

    public static void createDir(String dirPath) {
        File logDir = new File(dirPath);
        logDir.mkdirs();
    }

    /**
     * The exists check makes a repeat call only log a message; mkdirs creates any missing parent
     * directories as well.
     */
    public static void createDirIfNotExists(String dirPath) {
        File logDir = new File(dirPath);
        if (logDir.exists()) {
            LOGGER.log(Level.INFO, "Directory {0} already exists", dirPath);
		} else {
            LOGGER.log(Level.INFO, "Creating Directory {0} ", dirPath);
			logDir.mkdirs();
		}
    }

    /**
     * Every entry name must parse as an integer; a non-numeric name throws NumberFormatException
     * and stops the loop. Entries whose number is at most num are removed: with num 5, the entries
     * "3", "5" and "7" lose "3" and "5".
     */
    public static void deleteDirLessthanGivenNum(File dir, int num) {
        if (!dir.exists()) {
			return;
		}
		
        File[] containFiles = dir.listFiles();
        if (containFiles == null) {
			return;
		}
		
        for (File file : containFiles) {
            if (Integer.parseInt(file.getName()) <= num) {
                deleteDir(file);
                LOGGER.log(Level.INFO, "Old file {0} deleted successfully", file.getPath());
			}
		}
	}

	/**
	 * Keeps entries modified strictly before dateinmillis. Each name is turned back into a full
	 * path so lastModifiedTime can check it. Returns null when dir is missing, which deleteFiles
	 * treats as nothing to delete.
	 */
	public static File[] filterFilesLastModifiedTime(File dir, long dateinmillis) {
		if (!dir.exists()) {
			LOGGER.log(Level.INFO, "File path {0} does not exists.", dir.getName());
            return null;
		}
        
        FilenameFilter filter = (folder, name) -> {
            String file = folder + FILE_SEP + name;
            return lastModifiedTime(file) < dateinmillis;
        };

        return dir.listFiles(filter);
    }
    
    /**
     * Matches names by plain prefix, not by pattern; returns null when dir is missing.
     */
    public static File[] filterFilesStartsWith(File dir, String logType) {
        if (!dir.exists()) {
			LOGGER.log(Level.INFO, "File path {0} does not exists.", dir.getName());
            return null;
		}
        
        FilenameFilter filter = (folder, name) -> name.startsWith(logType);
        return dir.listFiles(filter);
    }

    public static File[] filterFilesNotStartsWith(File dir, String logType) {
        if (!dir.exists()) {
            LOGGER.log(Level.INFO, "File path {0} does not exists.", dir.getName());
            return null;
        }

        FilenameFilter filter = (folder, name) -> !name.startsWith(logType);
        return dir.listFiles(filter);
    }
    
    /**
     * A call with one String argument resolves to the fixed-arity overload above, not to this one.
     * With no prefixes at all, every entry is returned.
     */
    public static File[] filterFilesNotStartsWith(File dir, String... prefixes) {
        if (!dir.exists()) {
			LOGGER.log(Level.INFO, "File path {0} does not exists.", dir.getName());
            return null;
		}
        
        return Arrays.stream(dir.listFiles())
                .filter(file -> {
                    for (String prefix : prefixes) {
                        if (file.getName().startsWith(prefix)) {
                            return false;
                        }
                    }
                    return true;
                })
                .toArray(File[]::new);
    }

    public static boolean deleteFiles(File[] files){
        boolean status = deleteFiles(files, true);
        return status;
    }

    /**
     * Deletion stops at the first file that cannot be removed, so later files in the array are not
     * attempted. The log flag silences only the success messages; failures are always logged.
     */
    public static boolean deleteFiles(File[] files,boolean log){
        if (files == null) {
			LOGGER.log(Level.INFO, "Skipped Removing files, Getting empty file list.");
            return false;
        }

		for (File file : files) {
			if(!deleteFile(file,log)){
				return false;
			}
        }
        return true;
    }

    public  static boolean deleteFile(File file,boolean log){
        if (file == null) {
			LOGGER.log(Level.INFO, "Getting empty file.");
            return false;
        }

        if(file.delete()){
            if(log){
                LOGGER.log(Level.INFO, "old file {0} removed successfully", file.getName());
            }
            return true;
        } else {
            LOGGER.log(Level.INFO, "old file {0} deletion failed", file.getName());
            return false;
        }
    }

    /**
     * Goes through FileNameConstructor, so each mapping that has a non-null value under key also
     * gets a "_dev_file" entry holding the file path, with aliases capped at 100.
     */
    public static Map parseYAMLAndAssignFileKey(String fileName, String key) throws Exception {
       return parseYAML(new File(fileName), key, MAX_ALIAS_FOR_COLLECTIONS);
    }

    public static Map parseYAML(String fileName) throws Exception {
        return parseYAML(new File(fileName), null, DEFAULT_MAX_ALIAS_FOR_COLLECTIONS);
    }

    public static JSONObject convertYamlToJsonObject(String yamlFilePath) throws Exception {
        Map<String,Object> yamlData= parseYAML(yamlFilePath);
        JSONObject jsonObject=new JSONObject(yamlData);
        return jsonObject;
    }

    public static Map parseYAML(File fileName) throws Exception {
        return parseYAML(fileName, null, DEFAULT_MAX_ALIAS_FOR_COLLECTIONS);
    }

    /**
     * Both boolean overloads can wrap the result using MapUtil.makeImmutable, after parsing with
     * the library default alias limit.
     */
    public static Map parseYAML(String fileName, boolean needImmutableMap) throws Exception {
        Map map = parseYAML(fileName, DEFAULT_MAX_ALIAS_FOR_COLLECTIONS);
        return needImmutableMap ? MapUtil.makeImmutable(map) : map;
    }

    public static Map parseYAML(File fileName, boolean needImmutableMap) throws Exception {
        Map map = parseYAML(fileName, null, DEFAULT_MAX_ALIAS_FOR_COLLECTIONS);
        return needImmutableMap ? MapUtil.makeImmutable(map) : map;
    }

    public static Map parseYAML(String fileName, int maxAliasesForCollections) throws Exception {
        return parseYAML(new File(fileName), null, maxAliasesForCollections);
    }

    /**
     * The whole file is read into a string before parsing. When key is given, the parser is built
     * on FileNameConstructor. After the load, a set fileKeyExists flag is recorded as
     * "_dev_fileKeyExists" on the top-level map and reset for the next parse. An empty document
     * yields null from load, which is turned into an immutable empty map.
     */
    private static Map parseYAML(File fileName, String key, int maxAliasesForCollections) throws Exception {
        LoaderOptions opt = new LoaderOptions();
        opt.setMaxAliasesForCollections(maxAliasesForCollections);
        
        Yaml parser;
        if(key == null) {
            parser = new Yaml(opt);
        } else {
            parser = new Yaml(new FileNameConstructor(fileName.toString(), key, opt));
        }

        String fileContent = readFileAsStr(fileName);
        
        Map map = (Map) parser.load(fileContent);
        if (fileKeyExists) {
            map.put("_dev_fileKeyExists", true);
            fileKeyExists = false;
        }
        return map == null ? Collections.emptyMap() : map;
    }

    /**
     * Builds on SafeConstructor with default LoaderOptions and closes the stream afterwards.
     * Unlike the file overloads, an empty document returns null rather than an empty map.
     */
    public static Map parseYAML(InputStream io) {
        try {
            Yaml parser = new Yaml(new SafeConstructor(new LoaderOptions()));
            Map map = (Map) parser.load(io);
            return map;
        } finally {
            closeStream(io);
        }
    }

    /**
     * Reads the first two bytes as a little-endian short, first byte low, and compares it with
     * GZIPInputStream.GZIP_MAGIC. At end of file read returns -1, which masks to 0xffff and so
     * never matches. If opening or reading throws, magic stays 0 and false is returned.
     */
    public static boolean isGZipped(String path) {
        int magic = 0;
        try (RandomAccessFile raf = new RandomAccessFile(path, "r")) {
            magic = (raf.read() & 0xff) | ((raf.read() << 8) & 0xff00);
        } catch(Exception e) {
            LOGGER.log(Level.FINEST,"Error in reading first 2 bytes {0}",path);
        }
        return magic == GZIPInputStream.GZIP_MAGIC;
    }

    /**
     * The same suffix is added to both names. With dir "/logs", old "app", new "app.1" and suffix
     * ".log", app.log becomes app.1.log. Only the directory is checked beforehand; a missing old
     * file makes renameTo return false, giving code 2.
     */
    public static int renameFile(String logDirectoryPath, String oldFileName, String newFileName, String suffix) {
        File dir = new File(logDirectoryPath);
        File oldFile = new File(dir, oldFileName + suffix);

        if (!dir.exists()) {
            LOGGER.log(Level.INFO, "file path {0} doesnt exists .", dir.getName());
            return RENAME_FILE_NOT_EXIST;
        }

        File newFileNameWithSuffix = new File(dir, newFileName + suffix);
        LOGGER.log(Level.INFO, "new file to rename is {0}", newFileNameWithSuffix);
        boolean renameSuccessful = oldFile.renameTo(newFileNameWithSuffix);

        if (renameSuccessful) {
            LOGGER.log(Level.INFO, "old file {0} renamed successfully", oldFile.getName());
            return RENAME_FILE_SUCCESSFUL;
        } else {
            LOGGER.log(Level.SEVERE, "Problem in rotating the old file {0}", oldFile.getName());
            return RENAME_FILE_FAILURE;
        }
    }

    /**
     * Copies the stream fully into memory through write. Only the byte buffer is closed here, so
     * the caller still owns and must close the input stream.
     */
    public static byte[] getAsBytes(InputStream in,boolean needExceptionHandling) throws IOException {
        ByteArrayOutputStream bout = null;
        try {
            bout = new ByteArrayOutputStream();
            write(in,bout,needExceptionHandling);
            byte[] array = bout.toByteArray();
            return array;
        } finally {
            closeStream(bout);
        }
    }

    /**
     * Copies in 4096-byte chunks until read returns -1, then flushes. With needExceptionHandling
     * set, an IOException is logged and whatever was already copied is flushed, so the caller gets
     * partial data with no error. Neither stream is closed here.
     */
    public static void write(InputStream in,OutputStream out,boolean needExceptionHandling) throws IOException {
        try {
            byte[] array = new byte[4096];
            int bytesRead;
            while ((bytesRead = in.read(array)) != -1) {
                out.write(array,0,bytesRead);
            }
            out.flush();
        } catch(IOException e) {
            if(!needExceptionHandling) {
                throw e;
            }
            LOGGER.log(Level.WARNING,"Exception while writing data ",e);
            out.flush();
        }	    
    }       

    public static List<String> getContainsDirectory(String path) {
        List<String> dirlist = new ArrayList<>();
        File[] files = new File(path).listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    dirlist.add(files[i].getName());
                }
            }
        }
        return dirlist;
    }

    /**
     * String.matches needs the regex to match the whole name, not part of it. Names are filtered
     * first, then kept only if they are files or only if they are directories, by isFile. A
     * missing path gives an empty list, not null.
     */
    private static List<String> getFilteredFileOrDirectoryList(String path, String patternRegex, boolean isFile) {
        List<String> filelist = new ArrayList<>();
        File file = new File(path);

        FilenameFilter filter = (dir, name) -> name.matches(patternRegex);

        File[] files = file.listFiles(filter);
        if (files == null) {
            return filelist;
        }
        for (int i = 0; i < files.length; i++) {
            if ((isFile && files[i].isFile()) || (!isFile && files[i].isDirectory())) {
                filelist.add(files[i].getName());
            }
        }
        return filelist;
    }

    public static List<String> getFilteredFileList(String path, String patternRegex) {
        return getFilteredFileOrDirectoryList(path, patternRegex, true);
    }

    public static List<String> getFilteredDirectoryList(String path, String patternRegex) {
        return getFilteredFileOrDirectoryList(path, patternRegex, false);
    }

    /**
     * Compiles the pattern once for all entries and keeps only regular files whose whole name
     * matches.
     */
    public static JSONArray getFilteredFileArray(String path, String patternRegex) {
        Pattern filterPattern = Pattern.compile(patternRegex);
        JSONArray filelist = new JSONArray();
        File[] files = (new File(path)).listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].isFile() && filterPattern.matcher(files[i].getName()).matches()) {
                    filelist.put(files[i].getName());
                }
            }
        }
        return filelist;
    }

    public static String[] filterFilesNames(String directory, String... suffixes) {
        return filterFileNames(new File(directory), suffixes);
    }

    /**
     * A name is kept if it ends with any of the suffixes; with no suffixes nothing matches.
     * File.list returns null when the directory does not exist, and that null is returned as is.
     */
    private static String[] filterFileNames(File directory, String... suffixes) {
        String[] fileNames = directory.list((File dir, String name) -> {
            for (String suffix : suffixes) {
                if (name.endsWith(suffix)) {
                    return true;
                }
            }
            return false;
        });
        return fileNames;
    }

    public static File[] filterFiles(String directory, String... suffixes) {
        return filterFile(new File(directory), suffixes);
    }

    private static File[] filterFile(File directory, String... suffixes) {
        File[] fileNames = directory.listFiles((File dir, String name) -> {
            for (String suffix : suffixes) {
                if (name.endsWith(suffix )) {
                    return true;
                }
            }
            return false;
        });
        return fileNames;
    }
    
    /**
     * Files.walk includes the starting directory itself and every nested entry. Each full path
     * string is tested with endsWith, so suffixes is one suffix, not a list. The stream is closed
     * by try-with-resources, which releases the directory handles.
     */
    public static List<String> filterFileRecursively(String directory, String suffixes) throws Exception {
        try (Stream<Path> walk = Files.walk(Paths.get(directory))) {

            List<String> result = walk.map(x -> x.toString())
                .filter(f -> f.endsWith(suffixes)).collect(Collectors.toList());
            return result;
        }
    }

    /**
     * The regex is matched against the entire path string, including the directory part, not just
     * the file name.
     */
    public static List<String> filterFileUsingRegexRecursively(String directory, String regex) throws Exception {
        try (Stream<Path> walk = Files.walk(Paths.get(directory))) {

            List<String> result = walk.map(x -> x.toString())
                 .filter(f -> f.matches(regex)).collect(Collectors.toList());
            return result;
        }
    }

    /**
     * Strips one leading newline. A block whose first non-blank text is '#' is split into lines,
     * with comment and empty lines dropped; any other text is added whole, embedded newlines
     * included.
     */
    private static void addToList(List list, String line) {
        if(line == null || "".equals(line)) { return; }

        if('\n' == line.charAt(0)){
            line = line.substring(1);
        }

        if(line.trim().startsWith("#")) {
            addIfNotCommentToList(list, line);
        } else {
            list.add(line);
        }
    }

    /**
     * Walks the text line by line with start and end indexes. For "#a\nb", the first pass takes
     * "#a" and skips it, and the second finds no newline, takes "b" and adds it. Setting start to
     * length + 1 ends the loop. A trailing newline yields one final empty line, which the empty
     * check drops.
     */
    private static void addIfNotCommentToList(List list, String line) {
        int start = 0, end = line.indexOf("\n");
        int length = line.length();

        String currentLine;

        while(true) {
            if(start > length) { break; }
            if(end == -1) {   // No further new line character, take the rest of the text
                currentLine = line.substring(start, length);
                start = length + 1;
            }
            else {
                currentLine = line.substring(start, end);
                start = end + 1;
            }
            end = line.indexOf("\n", start);
            if(!currentLine.trim().startsWith("#") && !"".equals(currentLine)) {
                list.add(currentLine);
            }
        }
    }

    public static void flush(OutputStream out) throws IOException {
        if(out == null) { return;}
        out.flush();
    }
    
    /**
     * Replaces every literal "${user.home}" in the input with the directory returned by
     * CommonUtil.getUserHomeDir.
     */
    public static String replaceUserHome(String input) {
        String userhome = CommonUtil.getUserHomeDir();
        
        return input.replace("${user.home}", userhome);
    }
    
    public static JSONObject readFileAsJson(String filePath) throws Exception {
        return new JSONObject(readFileAsStr(filePath));
    }
    
    public static JSONArray readFileAsJSONArray(String filePath) throws Exception {
        return new JSONArray(readFileAsStr(filePath));
    }
    
    public static boolean isFileExist(String zipFileSrcLoc) {
        File file =new File(zipFileSrcLoc);
        return file.exists();
    }

    /**
     * A file that fails to delete is only logged and does not stop the loop, so the remaining
     * paths are still attempted.
     */
    public static boolean deleteFile(Collection<String> files){
        if (files.size() >= 0) {
			for (String filepath : files) {
				File file = new File(filepath);
				if (file.delete() == false) {
					LOGGER.log(Level.INFO, "File deletion failed ({0})", file.getName());
				}
			}
			return true;
		} else {
			LOGGER.log(Level.INFO, "Skipping deletion, passed empty map");
		}
        return false;
    }

	/**
	 * Sorts entries newest first by lastModified and keeps the first latestNoOfDirToKeep. The rest
	 * are removed with deleteDir, so plain files are deleted too. With five entries and 2 to keep,
	 * indices 2 to 4 go. An exception on one entry is logged and the loop continues.
	 */
	public static void deleteOldDirs(File dir, int latestNoOfDirToKeep) {

        if (dir == null || !dir.exists() || dir.isFile()) { return; }

        File[] containFiles = dir.listFiles();
        
        if (containFiles.length == 0) { return; }

        // Arrays.asList is a fixed-size view over containFiles, which is enough here because
        // sorting only reorders the elements.
        List<File> sortedFiles = Arrays.asList(containFiles);

        Collections.sort(sortedFiles, new Comparator<File>() {
            public int compare(File f1, File f2)
            {
                return new Long(f2.lastModified()).compareTo(new Long(f1.lastModified()));
            } 
        });
        
        File currentProcessingFile = null;
        for(int i = latestNoOfDirToKeep; i < sortedFiles.size(); i++){
            try{
                currentProcessingFile = sortedFiles.get(i);
                deleteDir(currentProcessingFile);
                LOGGER.log(Level.INFO, "Old Dir {0} deleted successfully", currentProcessingFile);
            }catch(Exception e){
                String errorMsg = "Error while deleting file " + currentProcessingFile.getPath(); 
                LOGGER.log(Level.INFO, errorMsg, e);
            }
        }            
    }

    /**
     * After each YAML mapping is built, it checks whether the mapping has a non-null value under
     * key. If so, the mapping is stamped with the source path under "_dev_file", replacing any
     * value already there. When a "_dev_file" entry already existed, it sets the static
     * fileKeyExists flag for parseYAML to record on the top-level map. For key "type", {type: x}
     * read from "/a/b.yml" becomes {type: x, _dev_file: "/a/b.yml"}.
     */
    static class FileNameConstructor extends Constructor {

        private String fileName;
        private String key;

        public FileNameConstructor(String fileName, String key, LoaderOptions opt) {
            super(opt);
            this.fileName = fileName;
            this.key = key;
        }

        @Override
        public void constructMapping2ndStep(MappingNode node, Map<Object, Object> mapping) {
            // The base step fills the mapping first, so its entries are present before the key is
            // looked up.
            super.constructMapping2ndStep(node, mapping);
            
            Object obj = mapping.get(this.key);
            if(obj == null) { return; }

            if(mapping.containsKey("_dev_file")) {
                fileKeyExists = true;
            }
            mapping.put("_dev_file", this.fileName);
        }
    }
}
