/*
 * Drives a browser through Selenium to log in, book a list of time records on issue pages and log
 * out. Settings come from turbo-bucher.properties in the working directory, and the constructors
 * must read them before creating the driver, because the browser type they set decides which
 * driver is set up. bookFile and bookList run login, then one booking per line, then logout, all
 * in the same browser session. Each booking fills and submits a dialog on the issue's browse page,
 * and Firefox takes different paths for opening the dialog and choosing the service code.
 */
package com.ralteno.turbo;

import io.github.bonigarcia.wdm.WebDriverManager;
import io.github.bonigarcia.wdm.config.DriverManagerType;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.Keys;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.Select;
import org.openqa.selenium.support.ui.WebDriverWait;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Booker {

    private static final Logger logger = LoggerFactory.getLogger(Booker.class);
    private String userName;
    private String userPassword;
    private String baseURL;
    private String loginPage;
    private String logoutPage;
    /**
     * Created once per Booker and reused for every record; only bookList closes it.
     */
    private WebDriver webDriver;
    /**
     * Holds the configured browser type, which also switches on the Firefox-specific workarounds.
     */
    private DriverManagerHelper driverManagerHelper;

    /**
     * Books the file named by the first argument; any failure is logged rather than rethrown, and
     * the reader is closed in the finally block.
     */
    public static void main(String[] argv) throws Exception {
        BufferedReader fileReader = null;
        try {
            verifyArgs(argv);
            fileReader = new BufferedReader(new FileReader(argv[0]));
            new Booker().bookFile(fileReader);
        } catch (Exception e) {
            logger.error("Error running Booker", e);
        } finally {
            if (fileReader != null) {
                fileReader.close();
            }
        }
    }

    private static void verifyArgs(String[] argv) {
        if (argv.length < 1) {
            throw new RuntimeException("You have to provide a file name with records to book");
        }
    }

    /**
     * readProperties must run first, since it creates driverManagerHelper, which initWebDriver
     * uses.
     */
    public Booker() throws IOException {
        readProperties();
        initWebDriver();
    }

    /**
     * Null credentials are rejected with NullPointerException; every other setting still comes
     * from the properties file.
     */
    public Booker(String userName, String userPassword) throws IOException {
        Properties properties = loadProperties("turbo-bucher.properties");
        this.userName = Objects.requireNonNull(userName);
        this.userPassword = Objects.requireNonNull(userPassword);
        readNonCredentialProperties(properties);
        initWebDriver();
    }

    private void initWebDriver() {
        DriverManagerType driverManagerType = driverManagerHelper.getDriverManagerType();
        WebDriverManager.getInstance(driverManagerType).setup();
        webDriver = driverManagerHelper.createNewWebDriver();
    }

    private void readProperties() throws IOException {
        Properties properties = loadProperties("turbo-bucher.properties");
        userName = properties.getProperty("userName");
        userPassword = properties.getProperty("userPassword");
        readNonCredentialProperties(properties);
    }

    private void readNonCredentialProperties(Properties properties) {
        baseURL = properties.getProperty("baseURL");
        loginPage = properties.getProperty("loginPage");
        logoutPage = properties.getProperty("logoutPage");
        String browserName = properties.getProperty("browserName");
        driverManagerHelper = new DriverManagerHelper(browserName);
    }

    /**
     * The path is opened as a file relative to the working directory, and any failure while
     * opening or parsing it becomes a FileNotFoundException without the original cause.
     */
    private Properties loadProperties(String propertiesFileName) throws IOException {
        Properties properties = new Properties();
        try (InputStream inputStream = new FileInputStream(propertiesFileName)) {
            properties.load(inputStream);
        } catch (Exception e) {
            throw new FileNotFoundException("property file '" + propertiesFileName + "' not found in the classpath");
        }
        return properties;
    }

    /**
     * The caller owns the reader and must close it; unlike bookList, the browser is left open.
     */
    public void bookFile(BufferedReader reader) throws IOException {
        login();
        book(reader);
        logout();
    }

    private void book(BufferedReader reader) throws IOException {
        String line = null;
        while ((line = reader.readLine()) != null) {
            book(line.trim());
        }
    }

    public void bookList(List<String> content) throws MalformedURLException {
        login();
        book(content);
        logout();
        webDriver.close();
    }

    private void book(List<String> content) throws MalformedURLException {
        for (String line : content) {
            book(line.trim());
        }
    }

    /**
     * Lines arrive trimmed, so an indented // comment is skipped too.
     */
    private void book(String line) throws MalformedURLException {
        if (line.isEmpty()) {
            logger.info("Skipping empty line " + line);
        } else if (line.startsWith("//")) {
            logger.info("Skipping line " + line);
        } else {
            book(new BookRecord(line));
        }
    }

    /**
     * Steps run in dialog order, and the final wait keeps the next record from starting while the
     * previous submission is still on screen.
     */
    private void book(BookRecord bookRecord) throws MalformedURLException {
        // Navigate to the book dialog.
        navigateToPage("browse/" + bookRecord.issueName);
        openBookDialog();
        waitUntilBookDialogIsUp();

        // Enter the record hours
        selectServiceCode(bookRecord.getServiceCode());
        enterHours(bookRecord.getHours());
        enterDate(bookRecord.getDate());
        enterText(bookRecord.getText());

        // Submit the record
        submitBookRecord();
        waitUntilBookNotificationIsGone();
    }

    /**
     * Waits up to 10000 seconds for the submit button to disappear, closes the notification
     * through the first element with class aui-close-button, then waits until the aui-flag element
     * is hidden.
     */
    private void waitUntilBookNotificationIsGone() {
        WebDriverWait wait = new WebDriverWait(webDriver, 10000); // timeout in seconds
        wait.until(ExpectedConditions.invisibilityOfElementLocated(By.id("buchen-button")));
        // The notification is a post action dialog having a close button.
        // To close this dialog we have to click the close button.
        WebElement closeButton = getElementByClassName("aui-close-button");
        closeButton.click();

        wait = new WebDriverWait(webDriver, 10000); // timeout in seconds
        wait.until(ExpectedConditions.invisibilityOfElementLocated(By.className("aui-flag")));
    }

    private void submitBookRecord() {
        WebElement go = getElementById("buchen-button");
        go.submit();
    }

    /**
     * The field is not cleared, so the hours are appended to any value already in it.
     */
    private void enterHours(String hours) {
        WebElement elementHours = getElementById("hours-input");
        elementHours.sendKeys(hours);
    }

    /**
     * Both steps are skipped when the record has no date, which leaves the dialog's prefilled date
     * in place. Otherwise the prefilled date is cleared first, and the tab moves focus off the
     * field.
     */
    private void enterDate(String date) {
        if (date != null) {
            WebElement elementDate = getElementById("booking-date");
            elementDate.clear();
            elementDate.sendKeys(date);
            elementDate.sendKeys("\t");
        }
    }

    private void enterText(String text) {
        if (text != null) {
            WebElement elementText = getElementById("booking-text");
            elementText.clear();
            elementText.sendKeys(text);
        }
    }

    /**
     * On other browsers selectByValue throws NoSuchElementException when no option matches, while
     * the script path just selects nothing.
     */
    private void selectServiceCode(String serviceCode) {
        WebElement servicecodeElement = getElementById("servicecode");
        if (isSelectOptionWorkarroundNecessary()) {
            setServiceCodeByJS(serviceCode, servicecodeElement);
        } else {
            Select selectServiceCode = new Select(servicecodeElement);
            selectServiceCode.selectByValue(serviceCode);
        }
    }

    /**
     * Marks every option whose value loosely equals the code; setting selected from script fires
     * no change event.
     */
    private void setServiceCodeByJS(String serviceCode, WebElement serviceCodeElement) {
        JavascriptExecutor executor = (JavascriptExecutor) webDriver;
        executor.executeScript("  var select = arguments[0];" +
                "for (var i = 0; i < select.options.length; i++) {" +
                "    if (select.options[i].value == arguments[1]) {" +
                "       select.options[i].selected = true;" +
                "    }" +
                "}", serviceCodeElement, serviceCode);
    }

    /**
     * The dialog counts as up once the service code select is clickable.
     */
    private void waitUntilBookDialogIsUp() {
        WebDriverWait wait = new WebDriverWait(webDriver, 10000); // timeout in
                                                                  // seconds
        wait.until(ExpectedConditions.elementToBeClickable(By.id("servicecode")));
    }

    /**
     * Firefox opens the more-operations menu and clicks the booking item. Both elements are looked
     * up before the first click, so the booking link must already be in the page.
     */
    private void openBookDialog() {
        if (isSendAddKeyWorking()) {
            WebElement input = getElementById("jira");
            input.sendKeys(Keys.ADD);
        } else {
            WebElement weitereAktionenButton = getElementById("opsbar-operations_more");
            WebElement adcZeiterfassungButton = getElementById("booking-web-item-link");
            weitereAktionenButton.click();
            adcZeiterfassungButton.click();
        }
    }

    /**
     * Exact complement of isSelectOptionWorkarroundNecessary, so Firefox gets both workarounds and
     * other browsers get neither.
     */
    private boolean isSendAddKeyWorking() {
        return driverManagerHelper.getDriverManagerType() != DriverManagerType.FIREFOX;
    }

    private boolean isSelectOptionWorkarroundNecessary() {
        return driverManagerHelper.getDriverManagerType() == DriverManagerType.FIREFOX;
    }

    private void logout() throws MalformedURLException {
        navigateToPage(logoutPage);
    }

    /**
     * Relies on the login form being present right after navigation; there is no wait before
     * typing.
     */
    private void login() throws MalformedURLException {
        navigateToPage(loginPage);
        enterUserName();
        enterUserPassword();
        clickSubmitButton();
    }

    /**
     * Waiting for the button to vanish keeps navigation to the first issue from starting before
     * login completes.
     */
    private void clickSubmitButton() {
        WebElement buttonLogin = getElementById("login-form-submit");
        buttonLogin.submit();
        WebDriverWait wait = new WebDriverWait(webDriver, 10000); // timeout in
                                                                  // seconds
        wait.until(ExpectedConditions.invisibilityOf(buttonLogin));
    }

    /**
     * Only the value attribute is set, so no key events fire on the field.
     */
    private void enterUserPassword() {
        // The password is passed as a script argument, not embedded in the script text.
        WebElement textUserPwd = getElementById("login-form-password");
        JavascriptExecutor executor = (JavascriptExecutor) webDriver;
        executor.executeScript("arguments[0].setAttribute('value', arguments[1])", textUserPwd, userPassword);
    }

    private void enterUserName() {
        WebElement textUserName = getElementById("login-form-username");
        textUserName.sendKeys(userName);
    }

    /**
     * The URL is built as baseURL + "/" + page; for example baseURL x with page browse/ABC-1 gives
     * x/browse/ABC-1, so baseURL should not end in a slash.
     */
    private void navigateToPage(String page) throws MalformedURLException {
        webDriver.navigate().to(new URL(baseURL + "/" + page));
    }

    /**
     * Returns the first match; findElement throws NoSuchElementException when none is found.
     */
    private WebElement getElementById(String id) {
        return webDriver.findElement(By.id(id));
    }

    /**
     * Returns the first element carrying the class, even if several are on the page.
     */
    private WebElement getElementByClassName(String className) {
        return webDriver.findElement(By.className(className));
    }

}
