/*
 * Extracts a .zip archive into an output directory, checking each entry's resolved path before
 * writing it. unZip reads entries in order, creating directories and copying file contents in
 * 1024-byte chunks. It returns true only when the archive held at least one entry and no
 * IOException occurred. An entry that resolves outside the output directory ends extraction with
 * false, and entries already written stay on disk.
 */
package com.ixnevio.gamecenter.utl;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtl {

  public static boolean unZip(String filePath, String outPath) {// 解压zip包
    System.out.println(filePath);
    System.out.println(outPath);

    boolean flag = false;

    // Compares the text after the last dot, case-sensitively: "a.zip" passes, while "a.ZIP" and a
    // path with no dot do not.
    if ("zip".equals(filePath.trim().substring(filePath.trim().lastIndexOf(".") + 1))) {// 判断文件是否是zip结尾的
      try (ZipInputStream zin = new ZipInputStream(new FileInputStream(filePath))) {
        ZipEntry entry = null;
        int count = 0;
        while ((entry = zin.getNextEntry()) != null) {
          count++;
          checkEntryName(outPath, entry.getName());
          if (entry.isDirectory()) {

            File dir = new File(outPath, entry.getName());
            if (!dir.exists()) {
              if (!dir.mkdirs()) {
                throw new IOException("Cannot create folder " + dir);
              }

            }
            zin.closeEntry();
          } else {// resolve file
                  // 实例化对象
            File myFile = new File(entry.getName()); // 获得文件名称
            // The output path is joined by plain string concatenation, so it should end with a
            // separator: "/data/out/" plus "a/b.txt" gives "/data/out/a/b.txt".
            new File(outPath + myFile.getPath()).getParentFile().mkdirs();
            // 实例化对象
            try (FileOutputStream fout = new FileOutputStream(outPath + myFile.getPath());
                DataOutputStream dout = new DataOutputStream(fout)) { // 把压缩包的数据写出目录中
              byte[] b = new byte[1024];
              int len = 0;
              while ((len = zin.read(b)) != -1) {
                dout.write(b, 0, len);
              }
            }
            zin.closeEntry();

          }

        }
        // An archive with no entries counts as a failure.
        flag = count != 0;

      }

      catch (IOException e) {
        e.printStackTrace();
        flag = false;
      }

    } else {
      flag = false;
    }

    return flag;
  }

  private static void checkEntryName(String outPath, String name) throws IOException {
    File base = new File(outPath.length() == 0 ? "." : outPath).getCanonicalFile();
    // Both paths are made canonical, so "/data/out" with "../x" resolves to "/data/x". Adding the
    // separator to the prefix stops "/data/outside" from passing as inside "/data/out".
    File target = new File(base, name).getCanonicalFile();
    String prefix = base.getPath().endsWith(File.separator) ? base.getPath() : base.getPath() + File.separator;
    if (!target.equals(base) && !target.getPath().startsWith(prefix)) {
      throw new IOException("Entry is outside the target directory: " + name);
    }
  }
}
