package com.draralio.testengine.executor.config;

import com.draralio.testengine.http.HttpClient;
import com.draralio.testengine.service.DriverSessionsService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

/**
 * Spring configuration for the executor container.
 *
 * <p>Scans {@code com.draralio.testengine} and {@code com.draralio.atlas}, and replaces the
 * {@code HttpClient} and {@code DriverSessionsService} beans with executor variants via
 * {@link Primary}.
 */
@Configuration
@ComponentScan(basePackages = {
    "com.draralio.testengine",
    "com.draralio.atlas"
  })
public class ExecutorConfig {

  // Primary makes this client win over any other HttpClient bean found by the component scan.
  @Bean
  @Primary
  public HttpClient executorHttpClient() {
    return new ExecutorHttpClient();
  }

  /**
   * Executor variant of {@link DriverSessionsService}, see {@link ExecutorDriverSessionsService}.
   */
  @Bean
  @Primary
  public DriverSessionsService executorDriverSessionsService(HttpClient httpClient) {
    // Receives the primary HttpClient, so debug-session notifications use the same pooled,
    // retrying client.
    return new ExecutorDriverSessionsService(httpClient);
  }
}
