/*
 * Runs printer commands on one worker thread that owns the connector. The worker takes commands
 * first from an urgent queue of single commands, fed by RPC calls and a periodic temperature
 * query, and otherwise from queued print tasks, one task at a time. A command stays in hand until
 * the connector reports it completed: a timeout pauses the service and the same command is sent
 * again after resume, and a lost link triggers a reconnect before resending. State gathers the
 * current task, current and last command, parsed XYZ position and temperatures read from replies,
 * for other threads and RPC callers to read.
 */
package ru.cymebex.PrintServer3D.Printing;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import ru.cymebex.PrintServer3D.Application;
import ru.cymebex.PrintServer3D.Common.AtomicVector3;
import ru.cymebex.PrintServer3D.Common.Role;
import ru.cymebex.PrintServer3D.Common.UserAccess;
import ru.cymebex.PrintServer3D.Common.Vector3;
import ru.cymebex.PrintServer3D.Configuration;
import ru.cymebex.PrintServer3D.GcodeUtils;
import ru.cymebex.PrintServer3D.Logging.SystemLogger;
import ru.cymebex.PrintServer3D.Logging.WorkLogger;
import ru.cymebex.json.rpc.Annotations.JRPCMethod;

public class PrintService {

    /**
     * Commands treated as long-running: they get maxCommandTimeout instead of commandTimeout, and
     * the temperature query is skipped while one is current.
     */
    private final static List<String> prolongedCommands = List.of("M109", "M190", "M191", "M192", "G4", "M0", "M1");
    private static final String CONTEXT = PrintService.class.getSimpleName();
    /**
     * Print tasks waiting their turn; the worker takes the next one only once the current task is
     * finished or cleared.
     */
    private final Queue<PrintTask> tasks = new ConcurrentLinkedQueue<>();
    /**
     * Single commands the worker serves before taking the next command from a task.
     */
    private final Queue<Promise> urgent = new ConcurrentLinkedQueue<>();
    private final State state = new State();
    private final Thread worker;
    private final Thread tempQuerier;
    private final Application application;

    /**
     * Matches whole space-separated tokens, so "M109 S200" is prolonged while "M1090" and "G40"
     * are not.
     */
    public static boolean isProlongedGcode(String commandToExecute) {
        for (String part : commandToExecute.split(Pattern.quote(" "))) {
            if (prolongedCommands.contains(part)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Completion marker for one urgent command; the worker sets it only after a reply that is not
     * a timeout.
     */
    private static final class Promise {
        private final String command;

        public String getCommand() {
            return command;
        }

        public boolean isCompleted() {
            return completed.get();
        }

        public Promise(String command) {
            this.command = command;
        }

        private final AtomicBoolean completed = new AtomicBoolean(false);
    }

    public PrintService(Application application) {
        this.application = application;
        worker = new Thread(new Worker());
        worker.start();
        // Queues M105 every 30 seconds unless the command most recently handed to the connector is
        // prolonged; the thread stops when interrupted.
        tempQuerier = new Thread(() -> {
            while (!Thread.interrupted()) {
                String current = state.currentCommand.get();
                if (current == null || !isProlongedGcode(current)) {
                    executeImmediately("M105");
                }
                try {
                    Thread.sleep(30000);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        tempQuerier.start();
    }

    @JRPCMethod()
    @UserAccess(Role.User)
    public void stopEverything() {
        // Clearing the current task makes the worker drop it at its next check, but a command
        // already in hand is still sent. Callers of execute whose commands were removed from the
        // urgent queue just wait out their timeout.
        state.currentTask.set(null);
        urgent.clear();
        tasks.clear();
    }

    public boolean isPaused() {
        return state.paused.get();
    }

    @JRPCMethod(description = "command")
    @UserAccess(Role.User)
    public void executeImmediately(String command) {
        urgent.add(new Promise(command));
    }

    @JRPCMethod(description = "command")
    @UserAccess(Role.User)
    public void execute(String command) {
        // Returns when the worker completes the command or after commandTimeout milliseconds,
        // whichever comes first, checking every 100 ms. The caller cannot tell the two apart, and
        // a command that timed out here stays queued and runs later.
        Promise promise = new Promise(command);
        urgent.add(promise);
        long start = System.currentTimeMillis();
        long timer = application.getConfiguration().commandTimeout;
        while (System.currentTimeMillis() - start < timer && !promise.isCompleted()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    @JRPCMethod()
    public State getState() {
        // Returns the live State object, so readers see later updates.
        return state;
    }

    /**
     * Interrupts both threads; the worker closes its connector as it leaves its loop.
     */
    public void destroy() {
        worker.interrupt();
        tempQuerier.interrupt();
    }


    public void addTask(PrintTask task) {
        this.tasks.add(task);
    }

    @JRPCMethod()
    @UserAccess(Role.User)
    public void pause() {
        state.paused.set(true);
    }

    @JRPCMethod()
    @UserAccess(Role.User)
    public void resume() {
        state.paused.set(false);
    }


    /**
     * Uses the same path checks as FileService. A missing file is only logged, so the caller gets
     * no error.
     */
    @JRPCMethod(description = {"path", "offset"})
    public void printFile(String path, int offset) throws IOException {
        if (path.startsWith(".") || path.contains("/../") || path.endsWith("/.."))
            throw new SecurityException();
        File file = new File(application.getConfiguration().gcodeStorage, path);
        Path root = new File(application.getConfiguration().gcodeStorage, "").toPath().toAbsolutePath().normalize();
        if (!file.toPath().toAbsolutePath().normalize().startsWith(root))
            throw new SecurityException();
        if (file.exists())
            addTask(new PrintTask(file, offset));
        else
            SystemLogger.error("Failed to print file " + path + ": not found ", CONTEXT);
    }

    /**
     * Every field is atomic because the worker writes them while other threads read them.
     */
    public static final class State {
        private final AtomicReference<PrintTask> currentTask = new AtomicReference<>(null);
        private final AtomicVector3 currentPosition = new AtomicVector3();
        private final AtomicReference<Float> bedTemp = new AtomicReference<>(0f);
        private final AtomicReference<Float> endTemp = new AtomicReference<>(0f);
        private final AtomicReference<String> lastExecutedCommand = new AtomicReference<>(null);
        private final AtomicReference<String> currentCommand = new AtomicReference<>(null);

        private final AtomicBoolean paused = new AtomicBoolean();

        /**
         * Hands out the flag itself, so a holder can pause or resume the service through it.
         */
        public AtomicBoolean isPaused() {
            return paused;
        }

        public String getLastExecutedCommand() {
            return lastExecutedCommand.get();
        }

        public String getCurrentCommand() {
            return currentCommand.get();
        }

        public AtomicReference<PrintTask> getCurrentTask() {
            return currentTask;
        }

        public Vector3 getCurrentPosition() {
            return currentPosition;
        }

        public float getBedTemp() {
            return bedTemp.get();
        }

        @Override
        public String toString() {
            return "State{" +
                    "currentTask=" + currentTask +
                    ", currentPosition=" + currentPosition +
                    ", bedTemp=" + bedTemp +
                    ", endTemp=" + endTemp +
                    ", lastExecutedCommand=" + lastExecutedCommand +
                    ", currentCommand=" + currentCommand +
                    '}';
        }

        public float getEndTemp() {
            return endTemp.get();
        }
    }

    private class Worker implements Runnable {
        private Connector connector = null;

        /**
         * Closes and drops any old connector first, then builds a DummyConnector when the
         * configured port name is the string "null" and a serial connector otherwise. The
         * five-second sleep runs after success or failure, which spaces out reconnect attempts. If
         * connecting fails, the field may still hold the connector that failed.
         */
        private void connect() {
            if (connector != null) {
                try {
                    connector.close();
                } catch (IOException e) {
                    SystemLogger.error("Failed to close connector", CONTEXT, e);
                }
                connector = null;
            }
            try {
                Configuration config = application.getConfiguration();
                connector = config.serialPortName.equals("null") ? new DummyConnector() :
                        new SerialConnector(config.serialPortName, config.baudRate);
                connector.connect();
                subscribe();
            } catch (Exception e) {
                SystemLogger.error("Failed to connect printer", CONTEXT, e);
            } finally {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the run loop's Thread.interrupted check ends
                    // the worker.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }

        private void subscribe() {
            // Reads temperatures from reply tokens, e.g. "ok T:210.5 /210.0 B:60.0 /60.0" sets
            // endTemp 210.5 and bedTemp 60.0; tokens such as "/210.0" are ignored.
            connector.onDataReceived().add((seq) -> {
                for (String part : seq.split(Pattern.quote(" "))) {
                     if (part.startsWith("T:")) {
                        state.endTemp.set(Float.parseFloat(part.substring(2)));
                    } else if (part.startsWith("B:")) {
                        state.bedTemp.set(Float.parseFloat(part.substring(2)));
                    }
                }
            });
        }

        /**
         * Only axes present in the command change, e.g. "G1 X10 Y5.5 F1200" sets X to 10 and Y to
         * 5.5 and keeps Z. A non-numeric value stops parsing, keeping the axes already set from
         * that command.
         */
        private void parseCurrentPosition(String command) {
            command = GcodeUtils.escapeCommand(command);
            try {
                for (String seq : command.split(Pattern.quote(" "))) {
                    if (seq.startsWith("X")) {
                        state.currentPosition.setX(Float.parseFloat(seq.substring(1)));
                    } else if (seq.startsWith("Y")) {
                        state.currentPosition.setY(Float.parseFloat(seq.substring(1)));
                    } else if (seq.startsWith("Z")) {
                        state.currentPosition.setZ(Float.parseFloat(seq.substring(1)));
                    }
                }
            } catch (NumberFormatException nfe) {
                SystemLogger.error("Failed to parse XYZ from command " + command, CONTEXT);
            }
        }

        @Override
        public void run() {
            WorkLogger workLogger = null;
            String commandToExecute = null;
            Promise currentPromise = null;
            // Each pass does a single step (pick a command, connect, or send), so urgent commands,
            // pause and interrupts are rechecked between steps.
            while (!Thread.interrupted()) {
                if (commandToExecute == null) {
                    // Urgent commands go first even mid-task, since a task supplies a command only
                    // when none is in hand.
                    if (!urgent.isEmpty()) {
                        currentPromise = urgent.poll();
                        commandToExecute = currentPromise == null ? null : currentPromise.getCommand();
                        continue;
                    }
                    PrintTask task = state.currentTask.get();
                    if (task == null) {
                        if (tasks.isEmpty()) {
                            try {
                                Thread.sleep(100);
                                continue;
                            } catch (InterruptedException e) {
                                break;
                            }
                        }
                        task = tasks.poll();
                        if (task == null)
                            continue;
                        // Line numbers restart with each new task, and a new work log is opened
                        // only when saveWorklogs is on.
                        state.currentTask.set(task);
                        if (connector != null) {
                            try {
                                connector.resetLineNumbers();
                            } catch (IOException e) {
                                SystemLogger.error("Failed to reset line numbers", CONTEXT, e);
                            }
                        }

                        try {
                            // a stopped print leaves its work log open
                            if (workLogger != null)
                                workLogger.close();
                            workLogger = null;
                            if (application.getConfiguration().saveWorklogs)
                                workLogger = new WorkLogger(task.getWorkLogFile());
                        } catch (IOException e) {
                            SystemLogger.error("Failed to start worklog", CONTEXT, e);
                        }
                    }
                    // stopEverything may have cleared the task since it was read
                    if (task != state.currentTask.get())
                        continue;
                    if (task.hasNext()) {
                        commandToExecute = task.next();
                        continue;
                    }
                    // The task has run out of commands, so its work log is closed and deleted.
                    if (workLogger != null) {
                        try {
                            workLogger.close();
                            workLogger = null;
                            task.getWorkLogFile().delete();
                        } catch (IOException e){
                            SystemLogger.error("Failed to close worklogger", CONTEXT, e);
                        }
                    }
                    state.currentTask.set(null);
                    try {
                        if (connector != null)
                            connector.resetLineNumbers();
                    } catch (IOException e) {
                        SystemLogger.error("Failed to reset line numbers", CONTEXT, e);
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        break;
                    }
                } else {
                    // connect to printer if not connected yet
                    if (connector == null) {
                        connect();
                        continue;
                    }
                    // reconnect to printer if connection is lost
                    if (!connector.isAlive()) {
                        SystemLogger.error("Connection is lost. Reconnecting...", CONTEXT);
                        connect();
                        continue;
                    }
                    // While paused the command stays in hand and no other command is picked,
                    // urgent ones included.
                    if (!PrintService.this.isPaused()) {
                        Configuration config = application.getConfiguration();
                        state.currentCommand.set(commandToExecute);
                        // For example, "M190 S60" gets maxCommandTimeout and "G1 X0" gets
                        // commandTimeout.
                        long timeout = isProlongedGcode(commandToExecute) ? config.maxCommandTimeout : config.commandTimeout;
                        AsyncRequest request = connector.send(commandToExecute, timeout);
                        // Spins without sleeping until the request completes, the link dies, or
                        // the thread is interrupted.
                        while (!request.isCompleted() && connector.isAlive() && !Thread.currentThread().isInterrupted()) {
                        }
                        // a lost connection or an interrupt leaves the command in hand, to be sent again
                        if (!request.isCompleted())
                            continue;

                        // The command stays in hand and the service pauses; after resume the same
                        // command is sent again, and its promise stays incomplete until then.
                        if (request.getStatus() == StatusCode.TIMEOUT) {
                            PrintService.this.pause();
                            SystemLogger.error("Command \"" + request.getCommand() + "\" timeout", CONTEXT);
                            continue;
                        }

                        // Position and last command change only after a reply that is not a
                        // timeout.
                        parseCurrentPosition(commandToExecute);
                        state.lastExecutedCommand.set(commandToExecute);
                        // stopEverything may have cleared the task while its command was in hand
                        PrintTask task = state.currentTask.get();
                        if (workLogger != null && task != null) {
                            try {
                                workLogger.log(state.getCurrentPosition(), task.getOffset());
                            } catch (IOException e) {
                                SystemLogger.error("Error writing work log", CONTEXT, e);
                            }
                        }
                        // Clearing the command sends the next pass back to picking a new one.
                        commandToExecute = null;
                        if (currentPromise != null) {
                            currentPromise.completed.set(true);
                            currentPromise = null;
                        }
                    } else
                    {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                }
            }
            // Reached once the loop ends on interrupt.
            if (connector != null) {
                try {
                    connector.close();
                } catch (IOException e) {
                    SystemLogger.error("Failed to close connector", CONTEXT, e);
                }
            }
        }
    }
}
