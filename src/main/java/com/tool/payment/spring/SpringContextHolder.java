/*
 * Spring calls setApplicationContext at startup, and the context is kept in a static field so
 * static code can look up beans. Until then applicationContext is null and getBean throws
 * NullPointerException.
 */
package com.tool.payment.spring;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * 持有 Spring 上下文, 供静态方法取 bean
 */
@Component
public class SpringContextHolder implements ApplicationContextAware {

	private static ApplicationContext applicationContext;

	@Override
	public void setApplicationContext(ApplicationContext context) {
		applicationContext = context;
	}

	public static <T> T getBean(Class<T> requiredType) {
		return applicationContext.getBean(requiredType);
	}
}
