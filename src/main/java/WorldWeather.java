/*
 * Logs a registered user in, then fetches weather for a chosen city and shows it as a scrollable
 * image or as text. startApp fills the login fields from the UserDetails store. Login runs login()
 * on a background thread against the Login-URL property, and success shows the city list. OK puts
 * the city, without spaces, into requestData and starts run() on workerThread. run posts to the
 * WeatherServer property and shows an Image reply on the ScrollCanvas or a String reply on the
 * output form. Cancel and repeated requests go through workerThread: run drops its result unless
 * it is still the current worker.
 */
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;

/**
 * To get and display weather images from the weather server
 * 
 */
public class WorldWeather extends MIDlet
        implements CommandListener, Runnable {
    
    private Display display       = null;     
    private Form loginForm        = null;    
    private Form detailsForm      = null;
    private Form outputForm       = null;
    private Form progressForm     = null;
    private Gauge progressGauge   = null;
    private Alert alert           = null;
    private Command backCommand       = null;
    private Command exitCommand       = null;
    private Command okCommand         = null;
    private Command aboutCommand      = null;
    private Command cancelCommand     = null;
    private Command loginCommand      = null;
    private TextField usernameField   = null;
    private TextField passwordField   = null;
    private RequestData requestData = null;
    private Thread workerThread       = null;
    private ImageItem imageItem       = null;
    private ChoiceGroup locationChoice;
    private RecordStore recordStore       = null;    
    private String text = "";
    private RecordEnumeration recordEnumeration = null;
    private RecordFilter recordFilter     = null;
    private int status;
    private byte[] data;    
    private boolean loggedIn = false;
    private UserStore userStore        = null; 
    private ScrollCanvas scrollCanvas     = null;
    private HttpClient http = null;
    /**
     * These keys match the record order written by CoolazRegistrationMIDlet. Only the username (3)
     * and the password (4) are read here.
     */
    private int firstNameKey  = 1;
    private int lastNameKey   = 2;
    private int usernameKey   = 3;
    private int passwordKey   = 4;
    private int emailKey      = 5;
    private int mobileKey     = 6;
    
  /**
   * Shows the login form with the stored credentials, or a registration
   * hint if no user details are stored.
   */
  public void startApp() {
      
      
    initUi();      

    // The login form is made current before the store is read, so it is on screen even if store
    // access throws. Those exceptions are swallowed.
    display.setCurrent(loginForm);

    try{
      userStore.create("UserDetails");            
      userStore.open("UserDetails");            
      userStore.enumerateRecords();

      // Any first record counts as a registered user. The stored username and password fill the
      // login form, so Login can be pressed at once.
      if ( userStore.nextRecord() != null ) {
          usernameField.setString(new String(userStore.getRecord(usernameKey)));
          passwordField.setString(new String(userStore.getRecord(passwordKey)));
          showSplash(display, loginForm, 2000, "/icons/sf.png");
      } 
      else{
          // user not registered...
          clearForm(outputForm);
          // Back is removed, so Exit is the only command left on the hint screen.
          outputForm.removeCommand(backCommand);
          outputForm.append("Register using the Registration MIDlet." +
                            "\nIt's FREE!");

          showSplash(display, outputForm, 2000, "/icons/sf.png");          
      }
    }
    catch(Exception ex){      
    }          
  
  }

  /**
   * Clears the UI objects and userStore and stops the canvas scheduler. startApp rebuilds them all
   * through initUi.
   */
  public void pauseApp() {
      
    progressGauge    = null;
    imageItem        = null;
    alert            = null;
    locationChoice   = null;    
    usernameField    = null;       
    passwordField    = null;       
    backCommand      = null;        
    exitCommand      = null;        
    okCommand        = null;       
    aboutCommand     = null;        
    cancelCommand    = null;       
    loginCommand     = null;         
    detailsForm      = null;        
    outputForm       = null;         
    progressForm     = null;         
    loginForm        = null;    
    requestData      = null;       
    userStore        = null; 
    scrollCanvas.stopUpdates();
    scrollCanvas     = null;
  }

    
  /**
   * @param unconditional whether the user store and updates are stopped before exiting
   */
  public void destroyApp(boolean unconditional) {
    
      if (unconditional) {
        
        // After pauseApp, userStore and scrollCanvas are both null and this check skips both
        // calls. pauseApp has already stopped the scheduler.
        if (userStore != null) {
          userStore.close();
          scrollCanvas.stopUpdates();
        }
        notifyDestroyed();
        
      } else {
        notifyDestroyed();
      }
  }

    
    /**
     * Shows a splash screen for the given delay, then the given displayable.
     */
    public void showSplash( 
        Display display,
        Displayable displayable,
        int delay,
        String       iconPath
        )
    {

       
        new SplashScreen(display, displayable, delay, iconPath);
    }   

    private void initUi() {


        display       = Display.getDisplay(this); 
        progressGauge = new Gauge("Progress", false, 10, 0);            
        imageItem     = new ImageItem(null, null, ImageItem.LAYOUT_CENTER, "Image Cannot be shown");
        alert         = new Alert("Alert");
        // Every alert here is an error alert that stays until the user dismisses it.
        alert.setTimeout(Alert.FOREVER);
        alert.setType(AlertType.ERROR);
        // EXCLUSIVE allows one selected city. The labels are sent to the server with their spaces
        // removed.
        locationChoice    = new ChoiceGroup("Location", Choice.EXCLUSIVE);        
        usernameField     = new TextField("Username", null, 25, TextField.ANY);        
        passwordField     = new TextField("Password", null, 40, TextField.PASSWORD);        
        backCommand       = new Command("Back", Command.BACK, 1);
        exitCommand       = new Command("Exit", Command.EXIT, 1);
        okCommand         = new Command("OK", Command.SCREEN, 1);
        aboutCommand      = new Command("About", Command.HELP, 30);
        cancelCommand     = new Command("Cancel", Command.CANCEL, 2);
        loginCommand      = new Command("Login", Command.SCREEN, 2);
        detailsForm       = new Form("Enter Details");
        outputForm        = new Form("Http Output");
        progressForm      = new Form("Progress");
        loginForm         = new Form("Login");
        requestData       = new RequestData();
        userStore         = new UserStore();
        // Creating the ScrollCanvas here also creates the static scheduler that each later
        // ImageScroller registers with.
        scrollCanvas      = new ScrollCanvas();
        // One HttpClient is shared by login() and run().
        http           = new HttpClient();

        detailsForm.addCommand(okCommand);                    
        detailsForm.addCommand(exitCommand);                    
        detailsForm.addCommand(aboutCommand);                    
        locationChoice.append("Adelaide",    null);
        locationChoice.append("Alice Springs",        null);
        locationChoice.append("Brisbane",        null);
        locationChoice.append("Canberra",        null);
        locationChoice.append("Darwin",      null);
        locationChoice.append("Hobart",        null);
        locationChoice.append("Melbourne",      null);
        locationChoice.append("Perth",     null);        
        locationChoice.append("Sydney",        null);
        locationChoice.append("Brasilia",    null);
        locationChoice.append("Buenos Aires",        null);
        locationChoice.append("Houston",      null);
        locationChoice.append("Los Angeles",      null);
        locationChoice.append("Miami",      null);
        locationChoice.append("Seattle",        null);
        locationChoice.append("Washington",      null);
        locationChoice.append("Beijing",        null);
        locationChoice.append("Bangkok",        null);
        locationChoice.append("New Delhi",      null);
        locationChoice.append("Singapore",      null);
        locationChoice.append("Tokyo",        null);
        locationChoice.append("Cairo",        null);
        locationChoice.append("Cape Town",        null);
        locationChoice.append("London",      null);
        locationChoice.append("Madrid",        null);
        locationChoice.append("Moscow",      null);
        locationChoice.append("Paris",        null);
        locationChoice.append("Rome",    null);
        detailsForm.append(locationChoice);
        detailsForm.setCommandListener(this);

        outputForm.addCommand(backCommand);                    
        outputForm.addCommand(exitCommand);                    
        outputForm.setCommandListener(this);

        progressForm.append(progressGauge);            
        progressForm.addCommand(cancelCommand);                    
        progressForm.setCommandListener(this);

        loginForm.addCommand(loginCommand);                    
        loginForm.addCommand(exitCommand);                    
        loginForm.append(usernameField);            
        loginForm.append(passwordField);                        
        loginForm.setCommandListener(this);

        // Back is the canvas's only command, and commandAction pauses updates when it is used.
        scrollCanvas.addCommand(backCommand);
        scrollCanvas.setCommandListener(this);
      
    } 
  
    /**
     * Resets the progress gauge and sets the progress form's title and label.
     *
     * @param strText
     * @param strLabel
     */
    void updateProgress(String strText, String strLabel) {
        // run clears progressForm, which removes the gauge after an image arrives, so the gauge is
        // appended again here when the form is empty.
        if (progressForm.size() == 0) {
            progressForm.append(progressGauge);
        }
        // The gauge runs from 0 to 10. commandAction sets 1 and 5 around starting the worker, and
        // run sets 10 once a reply arrives for the current worker.
        progressGauge.setValue(0);
        progressGauge.setLabel(strLabel);
        progressForm.setTitle(strText);
    }

    /**
     * Shows the alert, returning to currentScreen when it is dismissed.
     *
     * @param strAlertMessage
     * @param currentScreen
     */
    private void showAlert(String strAlertMessage, Screen currentScreen) {
        // A null screen shows the alert on its own. Otherwise the display returns to currentScreen
        // once the alert is dismissed.
        alert.setString(strAlertMessage);

        if (currentScreen == null) {

            display.setCurrent(alert);

        } else {

            display.setCurrent(alert, currentScreen);
        }
    } 

    
    /**
     * This function cleans the contents on the current form.
     */
    public void clearForm(Form form) {

        // Deleting from the end keeps each remaining index valid while items are removed.
        for (int i = form.size() - 1; i >= 0; i--) {
            form.delete(i);
        }
    }
    
   public void commandAction(Command command, Displayable displayable) {

      if ( command == exitCommand ) {

        destroyApp(true);
        
      } else if ( command == backCommand && 
                 displayable == scrollCanvas ) {

          // Only the running flag is cleared, so resumeUpdates in run can restart ticks for the
          // next image.
          scrollCanvas.pauseUpdates();
          display.setCurrent(detailsForm);
          
      } else if ( command == backCommand && 
                 displayable == outputForm ) {

          display.setCurrent(detailsForm);
          
      } else if ( command == okCommand && 
                 displayable == detailsForm ) {

          String strErrorString = 
              validateLocation(locationChoice.getString(locationChoice.getSelectedIndex()));

          if (strErrorString == null) {                        
              // Spaces are dropped for the request. For example, "Alice Springs" is sent as
              // "AliceSprings".
              requestData.add("location", 
              withoutSpaces(locationChoice.getString(locationChoice.getSelectedIndex())));
              updateProgress("Loading ...",  
              locationChoice.getString(locationChoice.getSelectedIndex()) + " weather data");             
              display.setCurrent(progressForm);
              // The thread is stored in workerThread before it starts, so run can check that it is
              // still the current worker.
              workerThread = new Thread(this);
              progressGauge.setValue(1);
              workerThread.start();
              progressGauge.setValue(5);
          } else {                
              showAlert(strErrorString, 
                        detailsForm);
          }
      } else if ( command == aboutCommand ) {

              AboutScreen.show(display);

      } else if ( command == cancelCommand ) {

              // Cancel only clears workerThread. The send in progress continues, but run then
              // finds it is not the current worker and returns without touching any screen.
              workerThread = null;
              showAlert("Loading cancelled.", detailsForm);

      } else if ( command == loginCommand ) {

          if ( !usernameField.getString().equals("") && 
               !passwordField.getString().equals("") ) {

              // login() blocks on the network, so it runs on its own thread. The result sets
              // loggedIn and decides the next screen.
              new Thread() {
                  public void run() {
                      loggedIn = login();
                      if (loggedIn) {
                          display.setCurrent(detailsForm);
                      } else {
                         // A failed login clears both fields, including credentials filled in from
                         // the store.
                         usernameField.setString("");
                         passwordField.setString("");
                         showAlert("Invalid Username/Password !", loginForm);
                      }
                  }
              }.start();
          }
          else{
              showAlert("Username/Password can't be empty !", loginForm);
          }          
      }

   }
  
  
  /**
   * @return an error message, or null if the location is valid
   */ 
  private String validateLocation(String location){

    String strError = null;
    
    // Only the empty string is rejected; any non-empty label passes.
    if ( location.equals("") ) {            
      strError = "Enter weather location !"; 
    }
  
    return strError;
  }
  
  
  /**
   * Requests the weather data and shows the returned image or text.
   */
   public void run() {
     
    Object response = null;

    try {
      // The body comes from the requestData that commandAction filled. An IOException leaves
      // response null.
      response = http.send(getAppProperty("WeatherServer"), requestData.toString(), true, false);      
          
    } catch (IOException ex) {
    }
      
    // requestData is replaced before the worker check, so even a cancelled run leaves an empty one
    // for the next request.
    requestData = new RequestData();
    // This returns if Cancel cleared workerThread or a newer OK press replaced it, so only the
    // latest request changes the screens.
    if (workerThread != Thread.currentThread()) {
      return;
    }
    progressGauge.setValue(10);
      
    if (response != null) { 
      if (response instanceof Image) {
          
           try{

               // Image.createImage(Image) gives an immutable image from the reply. Any exception
               // in this block leaves the progress form on screen.
               Image srcImage = Image.createImage((Image)(response));
                  // Clearing removes the gauge as well; updateProgress appends it again for the
                  // next request.
                  clearForm(progressForm);
                  scrollCanvas.setImage(srcImage);
                  // This undoes the pause made by Back on the canvas.
                  scrollCanvas.resumeUpdates();
                  display.setCurrent(scrollCanvas);

           } catch (Exception ex) {
           }           
      } 
      else if (response instanceof String) {
          String strResponse = (String)response;
          clearForm(outputForm);
          outputForm.append(strResponse);
          display.setCurrent(outputForm);
      }
    } else {
      // A null response, whether from an IOException or not, gives an alert that returns to the
      // city list.
      showAlert("Error loading weather data for " + 
                locationChoice.getString(locationChoice.getSelectedIndex()), 
                detailsForm);
    }

   }
   

  /**
   * Sends the login request.
   *
   * @return true if the server accepted the credentials
   */        
  private boolean login() {
      
    boolean bLogin = false;
    
    RequestData loginData = new RequestData();
    
    // This sends the same suffixed username that registration used: the typed name plus
    // MIDlet-Name and MIDlet-Version. For example, "bob" becomes "bobWeather1.0".
    loginData.add("username", usernameField.getString() + 
                           getAppProperty("MIDlet-Name") + getAppProperty("MIDlet-Version"));
    loginData.add("password", passwordField.getString());
    
    Object response = null;
    
    try {
       
      response = http.send(getAppProperty("Login-URL"), loginData.toString(), true, false);      
      
    } catch (IOException ex) {
    }
    
    if (response != null) {
      
      if (response instanceof String) {
        
        String strResponse = (String)response;
        
        // Only the exact reply "true" logs the user in. Any other string, or a non-String
        // response, returns false.
        if ( strResponse.equals("true")) {

           bLogin = true; 

        }
      }
      // The connection is closed only when a response arrived.
      http.close(true);
    } else {
      // On a null response this alert is shown, and then the calling thread shows its own
      // invalid-login alert on top of it.
      showAlert("Check Username/Password.", loginForm);
    }
    
    return bLogin;
  }
  

  
  
  /**
   * Removes every space character and keeps other whitespace; null or "" gives "". The result is
   * built by string concatenation, one character at a time.
   */
  private String withoutSpaces(String str){
      
      String strReturnVal = "";
      if (str != null)
      {        
        for (int i = 0; i < str.length(); i++)
        {    
            strReturnVal += (str.charAt(i) == ' ' ? "" : String.valueOf(str.charAt(i)));
        }
      }        
      return strReturnVal;
  }  
}
