/*
 * Turns a browser name into a WebDriverManager driver type and builds a matching Selenium
 * WebDriver from it. The type is fixed once, in the constructor, so every call to
 * createNewWebDriver launches a new browser session of that same kind.
 */
package com.ralteno.turbo;

import io.github.bonigarcia.wdm.config.DriverManagerType;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.edge.EdgeDriver;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.ie.InternetExplorerDriver;
import org.openqa.selenium.opera.OperaDriver;
import org.openqa.selenium.safari.SafariDriver;

public class DriverManagerHelper {

    private DriverManagerType driverManagerType;

    public DriverManagerHelper(String browserName) {
        // The name is upper-cased and then matched exactly against the constant names, so
        // "firefox" becomes FIREFOX. A name with no matching constant makes valueOf throw
        // IllegalArgumentException, and a null name throws NullPointerException.
        driverManagerType = DriverManagerType.valueOf(browserName.toUpperCase());
    }

    public DriverManagerType getDriverManagerType() {
        return driverManagerType;
    }

    public WebDriver createNewWebDriver() {
        switch (driverManagerType) {
        case FIREFOX:
            return new FirefoxDriver();
        case OPERA:
            return new OperaDriver();
        case EDGE:
            return new EdgeDriver();
        case IEXPLORER:
            return new InternetExplorerDriver();
        case SAFARI:
            return new SafariDriver();
        // Every type without a case of its own, CHROME included, falls back to ChromeDriver.
        default:
            return new ChromeDriver();
        }
    }

}
