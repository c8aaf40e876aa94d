package com.lanvebex.dspassport.example;

import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/**
 * Base of the tests through the example web application: started with its web.xml settings, stopped after the class.
 */
abstract class ExampleWebAppTest {

    @BeforeAll
    static void startWebApp() throws Exception {
        ExampleWebApp.start(Map.of());
    }

    @AfterAll
    static void stopWebApp() throws Exception {
        ExampleWebApp.stop();
    }
}
