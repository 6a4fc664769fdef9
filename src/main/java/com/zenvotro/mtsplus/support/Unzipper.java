/*
 * Extracts a zip stream into a folder, optionally lowercasing entry names, and rejects any entry
 * whose canonical path falls outside that folder. Directory entries are created as they come. For
 * each file entry the parent folders are made, then writeEntry copies from the same
 * ZipInputStream. Both streams are closed whether extraction completes or throws.
 */
package com.zenvotro.mtsplus.support;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Unzipper
{
    public static void unzip(InputStream inputStream, String destFolderPath, boolean isAllLower) throws Exception
    {
        ZipInputStream zipInputStream = null;

        try
        {
            zipInputStream = new ZipInputStream(inputStream);

            ZipEntry entry = null;

            while ((entry = zipInputStream.getNextEntry()) != null)
            {
                String filename;
                filename = entry.getName();

                if (isAllLower)
                {
                    // Lowercasing comes before the path check, so the check sees the final name.
                    filename = filename.toLowerCase();
                }

                File file = new File(destFolderPath, filename);

                // 대상 폴더 밖으로 나가는 항목은 거부한다.
                String destCanonicalPath = new File(destFolderPath).getCanonicalPath();
                String fileCanonicalPath = file.getCanonicalPath();
                // The trailing separator keeps a sibling like /d/outx from passing as inside
                // /d/out; entry "../a" resolves to /d/a and throws. Files written before that stay
                // on disk.
                String destPrefix = destCanonicalPath.endsWith(File.separator) ? destCanonicalPath : destCanonicalPath + File.separator;
                if (fileCanonicalPath.equals(destCanonicalPath) == false && fileCanonicalPath.startsWith(destPrefix) == false)
                {
                    throw new Exception();
                }

                if (entry.isDirectory())
                {
                    new File(file.getAbsolutePath()).mkdirs();
                }
                else
                {
                    new File(file.getParent()).mkdirs();
                    writeEntry(zipInputStream, file);
                }
            }
        }
        finally
        {
            if (zipInputStream != null)
            {
                zipInputStream.close();
            }
            if (inputStream != null)
            {
                inputStream.close();
            }
        }
    }

    protected static File writeEntry(ZipInputStream zis, File file) throws IOException
    {
        FileOutputStream fos = null;

        try
        {
            fos = new FileOutputStream(file);
            byte[] buffer = new byte[2048];
            int length = 0;
            // read returns -1 at the end of the current entry, so the outer loop can continue.
            while ((length = zis.read(buffer)) != -1)
            {
                fos.write(buffer, 0, length);
            }
        }
        finally
        {
            if (fos != null)
            {
                fos.close();
            }
        }

        return file;
    }
}
