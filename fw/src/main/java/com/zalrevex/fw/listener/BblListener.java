/*
 * Runs once when the web application starts. It first points the shared NxtConfig at the
 * WEB-INF/classes directory and runs BaseFwLoader.initAll. It then initializes the order service
 * and the SMS module, each only when CustomClassLoader.isLoad accepts its implementation class
 * name. A rejected class is logged and startup carries on, and contextDestroyed does nothing.
 */
package com.zalrevex.fw.listener;

import com.zalrevex.cloud.base.load.BaseFwLoader;
import com.zalrevex.cloud.base.load.CustomClassLoader;
import com.zalrevex.cloud.base.load.NxtConfig;
import com.zalrevex.fw.service.OrderTransService;
import com.zalrevex.fw.service.impl.OrderTransSerivceImpl;
import com.zalrevex.sms.init.SmsInit;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebListener()
public class BblListener implements ServletContextListener {

    private static Logger logger = LoggerFactory.getLogger(BblListener.class);

	@Override
	public void contextInitialized(ServletContextEvent event) {
		
    	String webPath = event.getServletContext().getRealPath("/");
    	// The separator follows the real path's form: a backslash past index 0 selects Windows
    	// style, so C:\app\ becomes C:\app\WEB-INF\classes\ and /srv/app/ becomes
    	// /srv/app/WEB-INF/classes/; the suffix adds no leading separator.
    	webPath += (webPath.lastIndexOf("\\") > 0)?"WEB-INF\\classes\\":"WEB-INF/classes/";
    	
    	NxtConfig nxtConfig = NxtConfig.getInstance();
		nxtConfig.init(webPath, "SMS");
    	
    	try{
    		BaseFwLoader baseFw = new BaseFwLoader();
			baseFw.initAll();
			
	    	/** 订单服务初始化 **/	    	
	    	String orderCreateImpl = "com.zalrevex.fw.transaction.impl.OrderCreateImpl";
			if(CustomClassLoader.isLoad(orderCreateImpl)){
				// This OrderTransSerivceImpl builds its own target object, separate from the one
				// FwServlet holds, so init runs on this listener's copy.
				OrderTransService orderService = new OrderTransSerivceImpl();
				orderService.init();
			}else{
				logger.error(orderCreateImpl + ".class not found!");
       		}
			
	    	/** 发短信初始化 **/	    	
	    	String smsInit = "com.zalrevex.sms.init.SmsInit";
			if(CustomClassLoader.isLoad(smsInit)){
				String merchantCode = nxtConfig.getIni("merchantCode");				

				SmsInit smsInitObj = new SmsInit();
				smsInitObj.init(merchantCode, webPath);
			}else{
				logger.error(smsInit + ".class not found!");
       		}
		}catch(Throwable t){
			// Any failure, including errors, is logged with its message and the web application
			// still starts; the stack frames go to stdout.
			logger.error("contextInitialized() e=" + t.toString());
	        for (StackTraceElement ste : t.getStackTrace()) {
	        	System.out.println(ste.toString());
	        }
		}
	}
	
    @Override
    public void contextDestroyed(ServletContextEvent event) {
    }
}
