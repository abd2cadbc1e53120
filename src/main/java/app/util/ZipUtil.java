/*
 * Writes a list of files into one zip archive, each under its bare file name, and reports
 * whole-percent progress to an optional listener. The listener gets 0 before the first file, a
 * value after each successful file, and 100 once the archive is closed. A file that fails is
 * printed and skipped, and the remaining files are still added.
 */
package app.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtil
{
    public static void  zipFiles(List<String> filePaths, String zipFilePath) throws IOException
    {
        zipFilesWithProgress(filePaths, zipFilePath,null);
    }

    public static void  zipFilesWithProgress(List<String> filePaths, String zipFilePath, ProgressListener progressListener) throws IOException{

        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFilePath));

        int totalFiles = filePaths.size();

        // 调用进度监听器
        if (progressListener != null) {
            progressListener.onProgress(0);
        }

        for (int i = 0; i < totalFiles; i++) {
            try {



                File fileToZip = new File(filePaths.get(i));
                // Directory parts are dropped, so two inputs with the same name clash: the second
                // fails with a ZipException and is skipped.
                ZipEntry zipEntry = new ZipEntry(fileToZip.getName());
                try (FileInputStream fis = new FileInputStream(fileToZip)) {
                zos.putNextEntry(zipEntry);

                byte[] bytes = new byte[4096];
                int length;
                while ((length = fis.read(bytes)) != -1)
                {
                    zos.write(bytes, 0, length);
                }
                }

                zos.closeEntry();

                // 计算进度百分比
                int progress = (int) (((i + 1) * 100.0f) / totalFiles);

                // 调用进度监听器
                if (progressListener != null) {
                    // Progress is (i + 1) * 100 / total, truncated, so the second of three files
                    // reports 66.
                    progressListener.onProgress(progress);
                }

            }catch (Exception e){
                e.printStackTrace();
            }

        }

        zos.finish();
        zos.close();

        // 当所有文件压缩完成时，将进度设置为100%
        if (progressListener != null) {
            progressListener.onProgress(100);
        }
    }

    public interface ProgressListener {
        // 进度回调方法
        void onProgress(int progress);
    }




}
