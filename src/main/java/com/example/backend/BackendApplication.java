/*
 * Starts the Spring Boot application: main hands this annotated class to SpringApplication, which
 * configures beans found under this package.
 */
package com.example.backend;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class BackendApplication {
    public static void main(String[] args) {
        SpringApplication.run(BackendApplication.class, args);
    }
}
