/*
 * Turns a rolling-file pattern into concrete file names. The constructor reads the pattern once,
 * taking the date format from the text inside "%d{...}" and the compression mode from a ".gz" or
 * ".zip" ending; the formatter is then built from that format. getFullFileName joins the active
 * file name's stem with the formatted pattern and adds ".log" plus any compression suffix.
 */
package com.ai.aif.log4x.message.producer.impl.rolling;

import com.ai.aif.log4x.logging.tinylog.Logger;
import com.ai.aif.log4x.message.producer.impl.rolling.helper.CompressionMode;
import com.ai.aif.log4x.util.Strings;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * filePattern配置规则: 文件名中的动态时间用 %d{日期格式} 配置, 例如 rolling_file_%d{yyyy-MM-dd}.log; 以 .gz 或 .zip 结尾时使用对应的压缩方式
 */
public class PatternProcessor {

    private String datePattern = "yyyy-MM-dd";
    private CompressionMode compressionMode = CompressionMode.NONE;
    private SimpleDateFormat sdf;

    private final String activeFileName;
    private final String pattern;

    public PatternProcessor(String fileName, String pattern) {
        this.activeFileName = fileName;
        this.pattern = pattern;
        if (Strings.isNotBlank(this.pattern)) {
            determineDatePattern();
            determineCompressionMode();
        }
        // Built after determineDatePattern so it uses the extracted format; a null or blank
        // pattern keeps the default "yyyy-MM-dd".
        sdf = new SimpleDateFormat(datePattern);
    }

    private void determineDatePattern() {
        String beginStr = "%d{";
        String endStr = "}";

        int dateBegin = pattern.indexOf(beginStr);
        // Takes the first "}" in the whole pattern; if the text between the braces is blank, the
        // default format stays but is still logged.
        int dateEnd = pattern.indexOf(endStr);
        if (dateBegin != -1 && dateEnd != -1) {
            String datePattern = Strings.substring(pattern, dateBegin + beginStr.length(), dateEnd);
            if (Strings.isNotBlank(datePattern)) {
                this.datePattern = datePattern;
            }
            Logger.info("Will use datePattern: {}", this.datePattern);
        }
    }

    private void determineCompressionMode() {
        if (pattern.endsWith(".gz")) {
            Logger.info("Will use gz compression");
            compressionMode = CompressionMode.GZ;
        } else if (pattern.endsWith(".zip")) {
            Logger.info("Will use zip compression");
            compressionMode = CompressionMode.ZIP;
        } else {
            Logger.info("No compression will be used");
            compressionMode = CompressionMode.NONE;
        }
    }

    public String getDatePattern() {
        return datePattern;
    }

    public CompressionMode getCompressionMode() {
        return compressionMode;
    }

    // 获取完整的文件名(包含后缀)
    public String getFullFileName(Date now) {
        // Drops the last four characters of the active name whatever they are, e.g. "app.log"
        // gives "app".
        String activeFileNameWithoutSuffix =
            Strings.substring(activeFileName, 0, activeFileName.length() - ".log".length());

        // Example: active "app.log", pattern "r_%d{HH}.gz" at hour 13 gives "app.r_13.log", then
        // ".gz" is appended below.
        String targetFileName =
            activeFileNameWithoutSuffix + "." + getFileNameWithoutCompressionSuffix(now)
                + ".log";

        switch (compressionMode) {
        case GZ:
            targetFileName += ".gz";
            break;
        case ZIP:
            targetFileName += ".zip";
            break;
        default:
            // do nothing
        }

        return targetFileName;
    }

    // 根据filePattern中的格式化的时钟，确定新的文件名(不带压缩后缀)
    // e.g.： /Users/xxx/rolling-test/rolling_file_2018-04-26-13.log
    public String getFileNameWithoutCompressionSuffix(Date now) {
        String fileName = pattern;
        if (Strings.isNotBlank(pattern)) {
            // The greedy ".*" replaces everything from the first "%d{" to the last "}" with the
            // formatted date.
            fileName = pattern.replaceAll("%d\\{.*\\}", sdf.format(now));

            // The compression suffix is removed here so getFullFileName can put it after ".log".
            if (fileName.endsWith(".gz")) {
                return Strings.substring(fileName, 0, fileName.length() - 3);
            } else if (fileName.endsWith(".zip")) {
                return Strings.substring(fileName, 0, fileName.length() - 4);
            }
        }
        // A null or blank pattern is returned unchanged.
        return fileName;
    }
}
