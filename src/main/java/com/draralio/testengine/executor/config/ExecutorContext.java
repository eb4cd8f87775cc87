/*
 * Builds the executor's Spring context from ExecutorConfig, marks every bean definition lazy
 * before refresh, and logs the JVM uptime once boot completes.
 */
package com.draralio.testengine.executor.config;

import java.lang.management.ManagementFactory;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public final class ExecutorContext {

  private ExecutorContext() {
  }

  public static AnnotationConfigApplicationContext boot() {
    AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext();
    // Mark every bean lazy so only what the run actually uses gets created.
    ctx.addBeanFactoryPostProcessor(beanFactory -> {
      for (String name : beanFactory.getBeanDefinitionNames()) {
        beanFactory.getBeanDefinition(name).setLazyInit(true);
      }
    });
    ctx.register(ExecutorConfig.class);
    ctx.refresh();
    // Uptime counts from JVM start, so the figure includes JVM startup as well as this refresh.
    System.out.println(
        "test-engine executor: boot complete in "
            + ManagementFactory.getRuntimeMXBean().getUptime() + " ms");
    return ctx;
  }
}
