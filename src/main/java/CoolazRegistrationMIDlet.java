/*
 * Registers a handset user with a server and keeps the details on the device. startApp builds the
 * user interface and opens the UserDetails store through UserStore. If a record exists, the stored
 * details are listed; otherwise the registration form appears after a splash screen. Register
 * validates the five text fields, then a background thread posts them with HttpClient to the
 * Registration-URL application property. On an accepted reply it writes six records, whose order
 * must match the key fields that startApp reads back.
 */
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;

/**
 * To obtain user details and format and send an http request to the server.
 * 
 * To check whether user details have been previously entered on the handset.
 */
public class CoolazRegistrationMIDlet extends MIDlet 
                                      implements CommandListener {

 
    private Display      display          = null;     
    private Form         registrationForm = null;
    private Form         detailsForm      = null;
    private Gauge        progressGauge    = null;
    private Alert        alert            = null;
    private Command      exitCommand      = null;
    private Command      okCommand        = null;
    private Command      aboutCommand     = null;
    private Command      cancelCommand    = null;
    private Command      registerCommand  = null;
    private TextField    userNameField    = null;
    private TextField    firstNameField   = null;
    private TextField    lastNameField    = null;
    private TextField    emailField       = null;
    private TextField    mobileField      = null;
    private RequestData  requestData      = null;
    private RecordStore  recordStore      = null;    
    private String       text             = "";
    private RecordEnumeration recordEnumeration = null;
    private RecordFilter recordFilter     = null;    
    private int          status;
    private byte[]       data;
    private UserStore    userStore        = null;
    /**
     * These keys follow the order of the six addRecord calls in registerUser: 1 first name, 2 last
     * name, 3 username, 4 the server's reply string, 5 email, 6 mobile number.
     */
    private int          firstNameKey     = 1;
    private int          lastNameKey      = 2;
    private int          usernameKey      = 3;
    private int          passwordKey      = 4;
    private int          emailKey         = 5;
    private int          mobileKey        = 6;
    
    

    /**
     * Shows the stored details if the user is already registered,
     * otherwise the registration form after a splash screen.
     */
    public void startApp() {

        // initUi must run first on every start, because pauseApp nulls the display, forms, fields
        // and commands that it creates.
        initUi();

        try {
            
            // The store is created and opened by name on each start. Any exception in this block
            // is swallowed, which leaves whatever screen is current.
            userStore.create("UserDetails");            
            userStore.open("UserDetails");            
            userStore.enumerateRecords();

            // A non-null first record counts as proof of an earlier registration. The details are
            // then read by fixed key, not by walking the enumeration.
            if (userStore.nextRecord() != null) {      
                
                detailsForm.addCommand(exitCommand);
                detailsForm.append("First-Name\n");
                detailsForm.append(new String(userStore.getRecord(firstNameKey)));
                detailsForm.append("\nLast-Name\n");                                
                detailsForm.append(new String(userStore.getRecord(lastNameKey)));
                detailsForm.append("\nUsername\n");                                                
                detailsForm.append(new String(userStore.getRecord(usernameKey)));
                detailsForm.append("\nPassword\n");                                                
                // Record 4 holds the string the server returned at registration, and it is shown
                // here under the Password heading.
                detailsForm.append(new String(userStore.getRecord(passwordKey)));
                detailsForm.append("\nEmail\n");                                                
                detailsForm.append(new String(userStore.getRecord(emailKey)));
                detailsForm.append("\nMobile Number\n");                                                
                detailsForm.append(new String(userStore.getRecord(mobileKey)));
                detailsForm.append("\n\nGo to our website to update your details.");
                detailsForm.setCommandListener(this);
                // The alert appears first and returns to detailsForm when it is dismissed.
                showAlert("You are already registered ",detailsForm);
            } else {

                // An unregistered user sees the splash icon first, then registrationForm.
                showSplash(display, registrationForm, 2000, "/icons/sf.png");
            }
        
        } catch (Exception ex) {
        }

    }

    public void pauseApp() {
        display          = null;     
        progressGauge    = null;
        alert            = null;
        userNameField    = null;       
        firstNameField   = null;       
        lastNameField    = null;       
        emailField       = null;       
        mobileField      = null;       
        exitCommand      = null;        
        okCommand        = null;       
        aboutCommand     = null;        
        cancelCommand    = null;       
        registerCommand  = null;         
        registrationForm = null;        
        requestData      = null;       
    }

    /**
     * @param unconditional whether the user store is closed before exiting
     */
    public void destroyApp(boolean unconditional) {
        // Only the unconditional path closes the user store. Both paths call notifyDestroyed to
        // tell the platform the MIDlet has finished.
        if (unconditional) {
            
            userStore.close();
            notifyDestroyed();
            
        } else {
            notifyDestroyed();
        }
    }

    public void commandAction(Command command, Displayable displayable) {
        
        if (command == exitCommand) {

            // Exit goes through destroyApp(true), so the store is closed before the MIDlet ends.
            destroyApp(true);

        } else if (command == registerCommand && 
                   displayable == registrationForm) {
            // An empty string means every field is filled; otherwise it holds the message for the
            // first empty field.
            String strErrorString = validateFields();
            
            if (!strErrorString.equals("")) {                
                showAlert(strErrorString, registrationForm);
                
            } else {                
                // The HTTP exchange runs on its own thread so that commandAction returns at once.
                // The form updates below are made from that thread.
                new Thread() {
                    public void run() {
                        if (registerUser()) {                    
                            // On success the form's items are removed and replaced by a thank-you
                            // text, Register is swapped for Exit, and the listener is set again so
                            // that Exit reaches this MIDlet. On failure, registerUser has already
                            // shown an alert.
                            clearForm(registrationForm);
                            registrationForm.append("Thank-you for registering." + 
                                                    "\nYou may now use the " +
                                getAppProperty("MIDlet-Name") + " midlet");
                            registrationForm.removeCommand(registerCommand);
                            registrationForm.addCommand(exitCommand);
                            registrationForm.setCommandListener(CoolazRegistrationMIDlet.this);
                            display.setCurrent(registrationForm);
                        }
                    }
                }.start();
            }
        }
    }

    /**
     * Shows a splash screen for the given delay, then the given displayable.
     *
     * @param display
     * @param displayable
     * @param delay
     * @param iconPath
     */
    public void showSplash(Display display, 
                           Displayable displayable, 
                           int delay,
                           String iconPath) {
        
        // The SplashScreen object is not kept. The display, the next screen, the delay and the
        // icon path are all handed to its constructor.
        new SplashScreen(display, 
                         displayable, 
                         delay, 
                         iconPath);
    }

    /**
     * Initialize the display and various components
     */
    private void initUi() {


        display         = Display.getDisplay(this);
        progressGauge   = new Gauge("Progress", false, 10, 0);            
        alert           = new Alert("Alert");            
        // Every field accepts any characters. Email allows up to 50 characters and the others 25.
        userNameField   = new TextField("User Name",     null, 25, TextField.ANY);        
        firstNameField  = new TextField("First Name",    null, 25, TextField.ANY);        
        lastNameField   = new TextField("Last Name",     null, 25, TextField.ANY);        
        emailField      = new TextField("Email",         null, 50, TextField.ANY);        
        mobileField     = new TextField("Mobile Number", null, 25, TextField.ANY);        
        exitCommand     = new Command("Exit", Command.EXIT, 1);
        okCommand       = new Command("OK", Command.SCREEN, 1);
        aboutCommand    = new Command("About", Command.HELP, 30);
        cancelCommand   = new Command("Cancel", Command.CANCEL, 2);
        registerCommand = new Command("Register", Command.SCREEN, 2);
        detailsForm     = new Form("Your Details");
        registrationForm= new Form("Registration");
        requestData     = new RequestData();
        userStore       = new UserStore();


        // The fields appear in the same order that validateFields checks them, so the message
        // names the first empty field on screen.
        registrationForm.addCommand(registerCommand);
        registrationForm.addCommand(exitCommand);                    
        registrationForm.append(firstNameField);            
        registrationForm.append(lastNameField);            
        registrationForm.append(userNameField);                        
        registrationForm.append(emailField);            
        registrationForm.append(mobileField);                        

        registrationForm.setCommandListener(this);

    }

    /**
     * Shows the alert, returning to currentScreen when it is dismissed.
     *
     * @param strAlertMessage
     * @param currentScreen
     */
    private void showAlert(String strAlertMessage, Screen currentScreen) {
        // A null screen shows the alert on its own. Otherwise the display returns to currentScreen
        // after the alert is dismissed.
        alert.setString(strAlertMessage);

        if (currentScreen == null) {

            display.setCurrent(alert);

        } else {

            display.setCurrent(alert, currentScreen);
        }
    }

    /**
     * Sends the registration request and stores the details on success.
     *
     * @return true if the user was registered
     */
    private boolean registerUser() {
        boolean registered = false;

        // Each value is added under the parameter name the server receives, and
        // requestData.toString() later forms the request body.
        requestData.add("firstName",    firstNameField.getString());        
        requestData.add("lastName",     lastNameField.getString());        
        // The username sent to the server is the typed name with the MIDlet-Name and
        // MIDlet-Version properties appended. For example, "bob" + "Reg" + "1.0" gives
        // "bobReg1.0", while the local record keeps plain "bob".
        requestData.add("username",     userNameField.getString() + 
                                                  getAppProperty("MIDlet-Name") +
                                                  getAppProperty("MIDlet-Version"));
        
        requestData.add("email",        emailField.getString());        
        requestData.add("mobileNumber", mobileField.getString());


        HttpClient http = 
            new HttpClient();
        Object response = null;

        try {

            // An IOException leaves response null, which is reported below as a URL loading error.
            response = http.send(getAppProperty("Registration-URL"), requestData.toString(), true, false);            

        } catch (IOException ex) {
        }

        // A new RequestData replaces the one just sent, whatever the outcome, so a retry builds
        // its body afresh.
        requestData = new RequestData();

        if (response != null) {

            // A non-null response that is not a String falls through with registered still false
            // and no alert shown.
            if (response instanceof String) {
                String strResponse = (String)response;
                // Two reply strings mean rejection. Any other string counts as acceptance and is
                // stored as record 4.
                if (strResponse.equals("userExists")) {

                    showAlert("User name exists, try another", registrationForm);                                        

                } else if (strResponse.equals("numberExists")) {

                    showAlert("Mobile Number already registered", registrationForm);                                        

                } else {

                    //store data to RMS

                    userStore.addRecord(firstNameField.getString());
                    userStore.addRecord(lastNameField.getString());
                    userStore.addRecord(userNameField.getString());
                    // The server's reply becomes record 4, which is later shown as the password.
                    // The six writes must stay in key order for startApp to read them back.
                    userStore.addRecord(strResponse);
                    userStore.addRecord(emailField.getString());
                    userStore.addRecord(mobileField.getString());

                    registered = true;
                }
            }
        } else {

            showAlert("Error loading url: ", registrationForm);
        }
        return registered;
    }

    /**
     * @return the message for the first empty field, or "" if all are filled
     */
    private String validateFields() {

        // Checks run in form order and the first empty field wins. For example, with both first
        // and last name empty, only "Enter your first name" is returned.
        String strReturnVal = "";
        
        if (firstNameField.getString().equals("")) {            
            strReturnVal = "Enter your first name";            
        } else if (lastNameField.getString().equals("")) {            
            strReturnVal = "Enter your last name";            
        } else if (userNameField.getString().equals("")) {            
            strReturnVal = "Enter a username name";            
        } else if (emailField.getString().equals("")) {            
            strReturnVal = "Enter your email address";            
        } else if (mobileField.getString().equals("")) {            
            strReturnVal = "Enter your mobile phone number";            
        }        

        return strReturnVal;
    }

    /**
     * This function cleans the contents on the current form.
     */
    public void clearForm(Form form) {

        // Deleting from the last index down keeps each remaining index valid. Counting up from 0
        // would shift items after each delete and skip every second one.
        for (int i = form.size() - 1; i >= 0; i--) {
            form.delete(i);
        }
    }
}
