/*
 * Keeps downloaded career data current on a background thread. run reads the last saved version
 * strings from a stored record and fetches the remote career version text. When nothing is stored
 * or the text differs, it downloads the career data, stores it as a record and saves the new
 * version. loadCareerData then prefers that stored record over the copy bundled with the
 * application.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;

public final class VersionChecker implements Runnable {
    /**
     * Both versions are written back together; dataVersion is only carried through from the saved
     * record.
     */
    private static String careerVersion = "";
    private static String dataVersion = "";
    private static VersionChecker instance;

    /**
     * The checker object is shared, but every call starts a new thread to run it.
     */
    public static void startCheck() {
        if (instance == null) {

            instance = new VersionChecker();
        }

        final Thread thread = new Thread(instance);
        thread.start();
    }

    public final void run() {
        byte[] bufferA;

        // Load saved versions from storage
        if ((bufferA = ResourceUtil.loadRecord("fileversioncheck.dat")) != null) {
            try {
                final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bufferA);
                final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);

                // The read order must match the write order in saveVersions2: career version
                // first, then data version.
                careerVersion = dataInputStream.readUTF();
                dataVersion = dataInputStream.readUTF();

                dataInputStream.close();
                byteArrayInputStream.close();
            } catch (Exception event) {
                System.out.println(new StringBuffer().append("Exception: loadVersions() ->").append(event.toString()).toString());
            }
        }

        boolean mustUpdate = false;

        final String newCareerVer;

        // A null result from a failed or empty fetch skips the whole update.
        if ((newCareerVer = fetchText("http://storage.example/dragracing15/career.version.bin")) != null) {
            if (careerVersion == null || careerVersion.equals("")) {
                mustUpdate = true;
            } else if (!newCareerVer.equals(careerVersion)) {
                mustUpdate = true;
            }

            byte[] downloadedCareerData;
            // The stored version changes only after the data download succeeds, so a failed
            // download is retried on the next check.
            if (mustUpdate && (downloadedCareerData = fetchBytes("http://storage.example/dragracing15/career.bin")) != null) {
                ResourceUtil.saveRecord("fcareer.bin", downloadedCareerData);
                careerVersion = newCareerVer;
                saveVersions2();
            }
        }
    }

    private static String fetchText(String url) {
        String fileVersion = null;

        try {
            byte[] buffer = fetchBytes(url);

            if (buffer != null && buffer.length > 0) {
                // Bytes are decoded with the platform's default charset.
                fileVersion = new String(buffer);
            }
        } catch (Exception event) {
            ;
        }

        return fileVersion;
    }

    private static byte[] fetchBytes(String url) {
        InputStream inputStream = null;
        byte[] result = null;
        ByteArrayOutputStream outputStream = null;

        try {
            inputStream = Connector.openInputStream(url);
            outputStream = new ByteArrayOutputStream();

            int value;
            // Reads one byte at a time until end of stream; any exception leaves the result null,
            // so a partial download is never returned.
            while ((value = inputStream.read()) != -1) {
                outputStream.write((byte) value);
            }

            result = outputStream.toByteArray();
        } catch (Exception ignored) {
            ;
        }

        // Both streams are closed whether or not the read succeeded.
        try {
            if (outputStream != null) {
                outputStream.close();
            }

            if (inputStream != null) {
                inputStream.close();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return result;
    }

    private static void saveVersions2() {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream(2048);
        DataOutputStream dataStream = new DataOutputStream(byteStream);

        try {
            dataStream.writeUTF(careerVersion);
            dataStream.writeUTF(dataVersion);
            byteStream.close();
            ResourceUtil.saveRecord("fileversioncheck.dat", byteStream.toByteArray());
        } catch (Exception exception) {
            System.out.println(new StringBuffer().append("Exception: saveVersions() ->").append(exception.toString()).toString());
        }
    }

    public static byte[] loadCareerData() {
        byte[] bufferA;

        // When no downloaded copy is stored, falls back to the bundled resource named by the
        // careerBinFileName string; an IOException there is logged and null is returned.
        if ((bufferA = ResourceUtil.loadRecord("fcareer.bin")) == null) {
            InputStream inputStream = null;

            try {
                inputStream = "".getClass().getResourceAsStream(new StringBuffer().append("/").append(ResourceUtil.getString("careerBinFileName")).toString());
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                int value;
                while ((value = inputStream.read()) != -1) {
                    outputStream.write((byte) value);
                }
                bufferA = outputStream.toByteArray();
                inputStream.close();
            } catch (IOException exception) {
                System.out.println(new StringBuffer().append("Exception: getCareerData()").append(exception.toString()).toString());
            }
        }

        return bufferA;
    }
}
