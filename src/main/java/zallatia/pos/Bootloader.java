/*
 * Runs a firmware update on an already open VivoDevice by interpreting a line-based script. Update
 * builds an Interpreter: Compile reads the file, strips whitespace and '#' comments, parses each
 * line into an Action and adds Read actions after unanswered Sends. Execute then runs the list in
 * order, reports progress to the attached listener, and stops with a VivoDeviceException at the
 * first action that fails. All actions share the outer device and the interpreter's timeout, so a
 * TIMEOUT line affects only the transfers that run after it. The outer helpers map keywords, hex
 * strings and integers for the parser.
 */
package zallatia.pos;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Represents a object class for upgrading the device with a VivoFirmware file
 *
 */
public class Bootloader {
    /**
     * Set once by the constructor; every action reaches the device through getDevice rather than
     * holding its own reference.
     */
    private VivoDevice device;
    /**
     * At most one listener is kept. AddProgressListener replaces any earlier one, and while it is
     * null Execute reports no progress.
     */
    UpdateProgressListener listener;
    public VivoDevice getDevice() {
        return device;
    }
    /**
     * Represents a member enum used to throw firmware error exceptions
     *
     */    
    public enum FirmwareUpgradeErrorType implements UnipayIIISDKErrorType {
        /**
         * Each constant carries a message key string, used both as the exception text and beside
         * the constant itself when a VivoDeviceException is thrown.
         */
        E_FW_FILE_NOT_FOUND("unipayiii.error.firmware.file.not.found"),
        E_FW_FILE_COMPILE_ERROR("unipayiii.error.firmware.file.read.error"),
        E_DEVICE_OPEN_FAILED("unipayiii.error.device.open.failed"),
        E_BOOTLOADER_ACTION_ERROR("unipayiii.error.bootloader.action.error");

        private final String message;

        private FirmwareUpgradeErrorType(String message) {
            this.message = message;
        }

        @Override
        public String getMessage() {
            return message;
        }

        @Override
        public Enum getType() {
            return this;
        }
    }
    /**
     * Constructor - Creates an object of the Bootloader class with a given VivoDevice.
     * @param dev A VivoDevice object
     * @throws VivoDeviceException
     */
    public Bootloader(VivoDevice dev) throws VivoDeviceException {
        // The device is stored before the open check, and an unopened device makes construction
        // fail with E_DEVICE_OPEN_FAILED. A Bootloader is therefore only built around a device
        // that was open at that moment.
        device = dev;
        if (!dev.IsOpened())
            throw new VivoDeviceException(FirmwareUpgradeErrorType.E_DEVICE_OPEN_FAILED.getMessage(), FirmwareUpgradeErrorType.E_DEVICE_OPEN_FAILED);
    }
    /**
     * This method runs the updating process
     * @param firmwareFile A VivoFirmware file
     * @throws VivoDeviceException
     */
    public int Update(String firmwareFile) throws VivoDeviceException {
        // A fresh Interpreter per call, so the timeout and line counter restart at their defaults.
        // Compile must run before Execute, which walks the list Compile builds; the count Compile
        // returns is not used here.
        Bootloader.Interpreter i = new Bootloader.Interpreter();
        i.Compile(firmwareFile);
        // Execute only returns 0, so success is 0 and every failure arrives as a
        // VivoDeviceException instead.
        return i.Execute();
    }
 
    /**
     * This method allows a listener to be attached to this firmware update process.
     * @param l A listener to receive UpdateProgressEvents
     */
    public void AddProgressListener(UpdateProgressListener l) {
         this.listener = l;
    }
        
    
    
    
    
    /**
     * Holds the compiled action list and the timeout shared by all actions. As an inner class it
     * reads the outer device and listener directly.
     */
    class Interpreter {
        class Action {
            /**
             * type drives toString and the Read insertion in Compile; bytesValue serves Send and
             * Wait, and intValue serves Sleep and Timeout.
             */
            ActionType type;
            byte [] bytesValue;
            int intValue;
            
            Action() {
                type = ActionType.Unknown;
            }
            
            Action(ActionType t) {
                type = t;
            }
            
            Action(ActionType at, byte [] v) {
                type = at;
                bytesValue = v;
            }
            
            Action(ActionType at, int v) {
                type = at;
                intValue = v;
            }
            
            /**
             * The base action always fails, so an Action with no overriding subclass would stop
             * Execute with an action error.
             */
            boolean doit() {
                return false;
            }
            
            @Override
            public String toString() {
                return type.toString();
            }
        };  
        /**
         * START and END lines only mark the script's bounds and succeed without touching the
         * device.
         */
        class ActionStart extends Action {
            public ActionStart() {
                type = ActionType.Start;
            }
            
            @Override
            boolean doit() {
                return true;
            }
        };
        
        class ActionEnd extends Action {
            public ActionEnd() {
                type = ActionType.End;
            }
            
            boolean doit() {
                return true;
            }
        };
        
        class ActionSleep extends Action {
            public ActionSleep(int s) {
                super(ActionType.Sleep, s);
            }
            
            /**
             * Waits intValue milliseconds, then reopens the device. Exceptions from either step
             * are swallowed, so success is judged only by whether the device reports itself open
             * afterwards. For SLEEP:2000 the thread pauses two seconds before the reopen.
             */
            boolean doit() {
                VivoDevice dev = getDevice();
                try {
                    Thread.sleep(intValue);
                    dev.Reopen();
                } catch (Exception e) {
                }
                return dev.IsOpened();
            }   
            
            public String toString() {
                return super.toString()+": " + intValue;
            }
        };
        
        class ActionSend extends Action {
            public ActionSend(byte [] v) {
                super(ActionType.Send, v);
            }
            
            @Override
            public String toString() {
                return super.toString()+": " + bytesToHex(this.bytesValue);
            }
            
            boolean doit() {
                VivoDevice dev = getDevice();
                // Sends the payload in chunks of interrupt_transfer_LEN bytes, the last one padded
                // with zeros. If that length were 64, a 100-byte payload would go out as two
                // transfers.
                for (int i = 0; i < bytesValue.length; i += dev.interrupt_transfer_LEN) {
                    byte [] d = new byte[dev.interrupt_transfer_LEN];
                    for (int j = 0; j < dev.interrupt_transfer_LEN && i + j < bytesValue.length; j++)
                        d[j] = bytesValue[i + j];
                    // Each chunk uses the timeout current when this action runs. A result of zero
                    // or less on any chunk fails the action, and the remaining chunks are not
                    // sent.
                    int r = dev.interrupt_transfer(dev.interrupt_transfer_OUT, d, vTimeout);
                    if (r <= 0)
                        return false;
                }
                return true;
            }   
            
        };
        
        class ActionRead extends Action {
            public ActionRead() {
                super(ActionType.Read);
            }
            
            @Override
            public String toString() {
                return super.toString()+": " ;
            }
            
            boolean doit() {
                VivoDevice dev = getDevice();
                byte [] data = new byte[dev.interrupt_transfer_LEN];
                // Reads one packet to consume the device's reply. The result and the contents are
                // ignored, so this step always succeeds.
                dev.interrupt_transfer(dev.interrupt_transfer_IN, data, vTimeout);
                return true;
            }   
            
        };
        
        class ActionWait extends Action {
            public ActionWait(byte [] v) {
                super(ActionType.Wait, v);
            }
            
            @Override
            public String toString() {
                return super.toString()+": " + bytesToHex(this.bytesValue);
            }
            
            boolean doit() {
                VivoDevice dev = getDevice();
                byte [] data = new byte[dev.interrupt_transfer_LEN];
                // The reply is a single packet of interrupt_transfer_LEN bytes read with the
                // current timeout; receiving nothing fails the wait.
                int r = dev.interrupt_transfer(dev.interrupt_transfer_IN, data, vTimeout);
                if (r <= 0)
                    return false;
                // Only bytes both received and expected are compared, so a pattern shorter than the
                // r bytes received checks just its own bytes, and expected bytes beyond r are not
                // checked.
                for (int i = 0; i < r && i < bytesValue.length; i++)
                    if (data[i] != bytesValue[i])
                        return false;
                return true;
            }      
                    
        };
        
        class ActionTimeout extends Action {
            public ActionTimeout(int to) {
                super(ActionType.Timeout, to);
            }
            
            @Override
            public String toString() {
                return super.toString()+": " + intValue;
            }
            
            boolean doit() {
                // Changes the timeout for every transfer that runs after this action. The value is
                // read when each action executes, not when it is parsed, so its position in the
                // script matters.
                vTimeout = intValue;
                return true;
            }            
        };
        
        String fileName;
        File file;
        BufferedReader reader;
        int vTimeout, vlineNumber;
        /**
         * Filled by Compile and null until then; Execute depends on Compile having run first.
         */
        ArrayList<Action> alFirmware;  
        
        Interpreter() {
            reader = null;
            // Defaults: timeout of 3000, line counter starting at 0, so the first line read is line 1.
            vTimeout = 3000;
            vlineNumber = 0;
        }
        
        boolean Init(String fileName) throws FileNotFoundException {
            // Opens the file for NextLine to read. Finit must close it, and Compile calls Finit in
            // a finally block.
            this.fileName = fileName;
            file = new File(fileName);
            reader = new BufferedReader(new FileReader(file));
            return true;
        }
        
        void Finit() {
            try {
                if (reader != null)
                    reader.close();
            } catch (Exception e) {
            }
        }
        
        /**
         * Returns the next line with every whitespace character removed and everything from the
         * first '#' dropped, skipping lines left empty. Null means end of file or a read error.
         * For example '  sleep : 500 # pause' becomes 'sleep:500'. The counter grows for every
         * physical line, skipped ones included, so compile errors name the real file line.
         */
        String NextLine() {
            String l;
            try {
                while (true) {
                    String t = "";
                    l = reader.readLine();
                    this.vlineNumber++;
                    if (l == null)
                        return l;

                    char [] ar = l.toCharArray();
                    for (char c : ar) {
                        if (Character.isWhitespace(c))
                            continue;
                        if (c == '#')
                            break;
                        t += c;
                    }
                    if (t.length() > 0)
                        return t;
                }
            } catch (IOException ioe) {
                return null;
            }
        }
        
        Action Parse(String line) {
            // Whitespace is already gone, so 'SEND:0A0B' splits into the keyword and its argument.
            // A line made only of colons splits into no tokens and yields null.
            String [] tokens = line.split(":");
            if (tokens == null) return null;
            if (tokens.length <= 0)
                return null;
            String saction = tokens[0];
            
            // The keyword match ignores case, so 'send' and 'SEND' parse the same.
            ActionType t = toActionType(saction);
            byte [] v;
            // SLEEP and TIMEOUT take decimal integers. A non-numeric argument makes
            // Integer.parseInt throw NumberFormatException, which neither this method nor Compile
            // catches.
            if (t == ActionType.Start)
                return new ActionStart();
            else if (t == ActionType.End)
                return new ActionEnd();
            else if (t == ActionType.Send && (v = toByteArray(tokens[1])) != null)
                return new ActionSend(v);
            else if (t == ActionType.Wait && (v = toByteArray(tokens[1])) != null)
                return new ActionWait(v);
            else if (t == ActionType.Sleep)
                return new ActionSleep(toInt(tokens[1]));
            else if (t == ActionType.Timeout)
                return new ActionTimeout(toInt(tokens[1]));
            
            // An unrecognized name, or a SEND or WAIT argument of odd length, yields null, which
            // Compile reports as a compile error.
            return null;
        }
        
        int Compile(String fileName) throws VivoDeviceException {
            String line;
            Action action;
            ArrayList<Action> parsed = new ArrayList<Action>();
            try {
                Init(fileName);
            } catch (FileNotFoundException fe) {
                throw new VivoDeviceException(FirmwareUpgradeErrorType.E_FW_FILE_NOT_FOUND.getMessage(), FirmwareUpgradeErrorType.E_FW_FILE_NOT_FOUND);
            }
            // The whole file is parsed before any action runs. The first line that does not parse
            // throws with the line counter and the stripped text, and the file is closed either way.
            try {
                while ((line = this.NextLine()) != null) {
                    action = Parse(line);
                    if (action == null) {
                        throw new VivoDeviceException(FirmwareUpgradeErrorType.E_FW_FILE_COMPILE_ERROR.getMessage()
                                + ": Line: " + vlineNumber + " " + line, FirmwareUpgradeErrorType.E_FW_FILE_COMPILE_ERROR);
                    }
                    parsed.add(action);
                }
            } finally {
                Finit();
            }
            // A script with no action lines is a compile error too.
            if (parsed.isEmpty())
                throw new VivoDeviceException(FirmwareUpgradeErrorType.E_FW_FILE_COMPILE_ERROR.getMessage(), FirmwareUpgradeErrorType.E_FW_FILE_COMPILE_ERROR);
            // Rebuilt on each Compile, so a second call replaces the earlier list.
            alFirmware = new ArrayList<Action>();
            // every SEND not followed by a WAIT gets a READ to consume the device's reply
            for (int i = 0; i < parsed.size()-1; i++ ) {
                Action current = parsed.get(i);
                Action next = parsed.get(i+1);

                alFirmware.add(current);
                if (current.type == ActionType.Send && next.type != ActionType.Wait)
                    alFirmware.add(new ActionRead());
            }
            // The loop stops one before the last entry, so the last action, and the Read a trailing
            // Send gets, are added here. For example, [Send, Send, Wait] becomes
            // [Send, Read, Send, Wait].
            Action last = parsed.get(parsed.size()-1);
            alFirmware.add(last);
            if (last.type == ActionType.Send)
                alFirmware.add(new ActionRead());
            // The returned size counts the inserted Read actions, so it equals the progress total
            // that Execute reports.
            return alFirmware.size();
        }
        
        /**
         * Runs the actions in list order, pausing 300 ms before each one. Progress is reported as
         * (actions started, total) before each action runs, so a five-action list reports 1/5
         * through 5/5. The first false result throws with the failing action's text and skips the
         * rest.
         */
        int Execute() throws VivoDeviceException {
            int i = 0;
            for (Action action : alFirmware) {
                String s = action.toString();
                try {Thread.sleep(300);} catch (Exception e) {}
                i++;
                if (listener != null) listener.OnProgress(i, alFirmware.size());
                boolean res = action.doit();
                if (!res)
                    throw new VivoDeviceException(FirmwareUpgradeErrorType.E_BOOTLOADER_ACTION_ERROR.getMessage() + ":" 
                + "Line: " + s, FirmwareUpgradeErrorType.E_BOOTLOADER_ACTION_ERROR);
            }
            return 0;
        }
    };
    
    /**
     * The first six constants must stay in the same order as strActions, because toActionType
     * indexes that array by ordinal. Read is only created by Compile, and Unknown only signals a
     * failed lookup.
     */
    enum ActionType {
         Start,
         Timeout,
         Sleep,
         Send,
         Wait,
         End,
         Read,
         Unknown
    };
    
    /**
     * Keywords indexed by ActionType ordinal: Start is 0, Timeout 1, Sleep 2, Send 3, Wait 4, End
     * 5.
     */
    String [] strActions = {"<START", "TIMEOUT", "SLEEP", "SEND", "WAIT", "END>"};
    
    /**
     * Compares the name case-insensitively against each keyword. Anything else, including 'READ',
     * maps to Unknown, which Parse turns into a compile error.
     */
    ActionType toActionType (String name) {
        if (name.compareToIgnoreCase(strActions[ActionType.Start.ordinal()]) == 0)
            return ActionType.Start;
        else if (name.compareToIgnoreCase(strActions[ActionType.Timeout.ordinal()]) == 0)
            return ActionType.Timeout;
        else if (name.compareToIgnoreCase(strActions[ActionType.Sleep.ordinal()]) == 0)
            return ActionType.Sleep;
        else if (name.compareToIgnoreCase(strActions[ActionType.Wait.ordinal()]) == 0)
            return ActionType.Wait;
        else if (name.compareToIgnoreCase(strActions[ActionType.End.ordinal()]) == 0)
            return ActionType.End;
        else if (name.compareToIgnoreCase(strActions[ActionType.Send.ordinal()]) == 0)
            return ActionType.Send;
        
        return ActionType.Unknown;
    }
    
    /**
     * Decodes two hex digits per byte, in either case. An odd length returns null, and a non-hex
     * pair makes Integer.parseInt throw NumberFormatException. For example '0aFF' gives {0x0a,
     * (byte)0xff}, that is 10 and -1.
     */
    byte [] toByteArray(String hex) {
        int l = hex.length();
        if (l % 2 != 0)
            return null;
        byte [] ba = new byte[hex.length() / 2];
        String dc = "";
        for (int i = 0; i < hex.length(); i += 2) {
            dc = "";
            dc += hex.charAt(i);
            dc += hex.charAt(i+1);
            ba[i/2] = (byte)(Integer.parseInt(dc, 16) & 0xff);
        }
        
        return ba;
    }
    
    int toInt(String iv) {
        return Integer.parseInt(iv);
    }
    
    /**
     * Formats each byte as two lowercase hex digits, with negative bytes taken as unsigned, so
     * {0x0a, -1} prints '0aff'. Only the toString of Send and Wait uses it.
     */
    String bytesToHex(byte[] ba) {
        String s = "";
        for (byte b : ba) {
            s += String.format("%02x", b);
        }
        return s;
    }
    
    
    
};
