/*
 * Holds process-wide settings in one static Properties table, read from a zalrevex.ini file, plus
 * proName and a cloudId obtained through FileLoad, which init adds. Until init runs, getIni and
 * getUrl return null for every key. AbstractCloudLoad reads snId and cloudId through getIni.
 */
package com.zalrevex.cloud.base.load;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 配置管理
 *
 */
public class NxtConfig {

    private static final Logger logger = LoggerFactory.getLogger(NxtConfig.class);	//获取日志实例

    // 加载 key=value文件到Propertis对象
    private static Properties prop = new Properties();

    private static NxtConfig instance = null;

    private NxtConfig() {
    }

    //	获取实例对象
    public static synchronized NxtConfig getInstance() {
        // The lazy creation is synchronized so that only one instance exists. The settings live in
        // the static table, so all callers see the same values.
        if (instance == null) {
            instance = new NxtConfig();
        }
        return instance;
    }

    public void init(String configPath, String proName) {
        loadConf(configPath);

        //	增加服务产品名称
        prop.setProperty("proName", proName);
        //	cloudId
        String cloudId = FileLoad.getInstance().getCloudId(proName);
        prop.setProperty("cloudId", cloudId);
    }

    //获取配置
    public String getIni(String key) {
        return prop.getProperty(key);
    }

    //获取配置，url 需要以斜线结尾
    public String getUrl(String key) {
        String url = prop.getProperty(key);

        if (url != null) {
            return (url.endsWith("/") ? url : url + "/");
        }

        return null;
    }

    //加载配置文件
    private Properties loadConf(String configPath) {
        try {
            String configName = "zalrevex";
            String configFile = configPath + configName + ".ini";

            // A path with no trailing separator gets one: a backslash if a backslash appears after
            // the first character, otherwise a slash. So "C:\conf" gives "C:\conf\zalrevex.ini"
            // and "/etc/app" gives "/etc/app/zalrevex.ini".
            if ((!configPath.endsWith("\\")) && (!configPath.endsWith("/"))) {
                configFile = (configPath.lastIndexOf("\\") > 0
                    ? configPath + "\\" + configName + ".ini" : configPath + "/" + configName + ".ini");
            }
            try (InputStream infile = new FileInputStream(configFile)) {
                // load adds to the existing table, so a second init overlays keys without removing
                // earlier ones.
                prop.load(infile);
            }

            System.out.println("NxtConfig(path=" + configFile + ") read ok");
            Iterator<Object> it = prop.keySet().iterator();
            while (it.hasNext()) {
                String key = (String) it.next();
                String value = prop.getProperty(key);
                System.out.println("  |--" + key + "=" + value);
            }

            return prop;
        } catch (Exception e) {
            // init ignores the null returned here, so it still sets proName and cloudId when the
            // file can't be read.
            logger.error(e.toString());
            return null;
        }
    }

}
