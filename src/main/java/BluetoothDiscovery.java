/*
 * Shows a list of the steps for opening a Bluetooth file-transfer session with one device, and
 * records each step's result with setItemResult. startSearch gets the local discovery agent and
 * searches the device for service UUID 0x1106. The callbacks keep the first record's connection
 * URL, and on completion change its scheme to btspp and start a worker thread. The worker connects
 * an ObexClient, reads the current folder listing and passes both to the data service page. On
 * failure, a ScrollableList message is shown and the command bar is switched to fast mode.
 * Commands 1 and 2 cancel everything and return to the cache service page.
 */
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

public final class BluetoothDiscovery extends ListView implements DiscoveryListener, Runnable, ActionHandler {
    private FastBackMenu progressView;
    private DiscoveryAgent discoveryAgent;
    private String serviceUrl;
    private int searchId;
    private Thread connectThread;

    public BluetoothDiscovery(MenuCanvas menuCanvas) {
        super(menuCanvas);

        // The row labels come from the "tasks" array in the gctc string table, one row per entry.
        String[] taskNames = LanguageManager.getInstance().getStringArray("gctc", "tasks");
        for (int i = 0; i < taskNames.length; ++i) {
            addItem(taskNames[i]);
        }
    }

    /**
     * Existing rows are relabelled in place rather than added, so the row count does not change
     * when the skin changes.
     */
    public final void setSkin(String skinName) {
        super.setSkin(skinName);

        String[] taskNames = LanguageManager.getInstance().getStringArray("gctc", "tasks");
        for (int i = 0; i < taskNames.length; ++i) {
            setItem(i, taskNames[i]);
        }
    }

    public final void handleCommand(int commandId, int modalState, Object extra) {
        // Commands 1 and 2 are handled the same way: stop the search, drop the worker and leave
        // the screen.
        if (commandId == 2 || commandId == 1) {
            ((FastBackMenu) getCommandBar()).setFast(true);
            refreshCommandBar(true);

            synchronized (this) {
                // Clearing discoveryAgent under the lock also stops a late serviceSearchCompleted
                // from starting a worker, because startConnectThread requires a non-null agent.
                if (discoveryAgent != null) {
                    discoveryAgent.cancelServiceSearch(searchId);
                    discoveryAgent = null;
                }
            }

            stopConnectThread();
            getCanvas().setPage(1, ServiceLocator.getCacheService());
        }
    }

    public final void startSearch(BtDevice btDevice) {
        if (btDevice == null) {
            return;
        }

        restartProgress();

        DiscoveryAgent agent;
        synchronized (this) {
            // State from an earlier attempt is reset before any asynchronous work starts.
            serviceUrl = null;
            connectThread = null;
            searchId = -1;
            agent = null;
        }

        try {
            // If this throws, agent stays null, the service search is skipped and searchId is set
            // back to -1.
            agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
        } catch (Exception e) {
            markFailed();
            addWidget(new ScrollableList(getCanvas(), AppUtils.exceptionName(e),
                    new StringBuffer().append(LanguageManager.getInstance().getString("gctc", "agent_message")).append(e.getMessage()).toString(),
                    80, 60, 1, 4));
        }

        synchronized (this) {
            discoveryAgent = agent;
        }

        int transactionId = -1;
        if (agent != null) {
            try {
                // 0x1106: OBEX File Transfer service class
                transactionId = agent.searchServices(null, new UUID[]{new UUID(4358L)}, btDevice, this);
            } catch (Exception e) {
                markFailed();
                addWidget(new ScrollableList(getCanvas(), AppUtils.exceptionName(e),
                        new StringBuffer().append(LanguageManager.getInstance().getString("gctc", "start_message")).append(e.getMessage()).toString(),
                        80, 60, 1, 4));
            }
        }

        synchronized (this) {
            // The transaction id is stored only after searchServices returns, so a cancel in the
            // meantime passes -1 to cancelServiceSearch.
            searchId = transactionId;
        }
    }

    public final void deviceDiscovered(RemoteDevice remoteDevice, DeviceClass deviceClass) {
    }

    public final void inquiryCompleted(int discType) {
    }

    public final synchronized void servicesDiscovered(int transId, ServiceRecord[] records) {
        // Only the first record of each batch is used, and a later batch overwrites the URL from
        // an earlier one.
        if (records != null && records.length > 0) {
            serviceUrl = records[0].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
        }
    }

    public final void serviceSearchCompleted(int transId, int respCode) {
        // Response codes are checked in this order: terminated, unreachable, error, then no
        // records. Each shows its own message and stops before any connection attempt.
        if (respCode == SERVICE_SEARCH_TERMINATED) {
            markFailed();
            addWidget(new ScrollableList(getCanvas(),
                    LanguageManager.getInstance().getString("gctc", "abort_title"),
                    LanguageManager.getInstance().getString("gctc", "abort_message"),
                    80, 40, 1, 2));
            return;
        }

        if (respCode == SERVICE_SEARCH_DEVICE_NOT_REACHABLE) {
            markFailed();
            addWidget(new ScrollableList(getCanvas(),
                    LanguageManager.getInstance().getString("gctc", "error_title"),
                    LanguageManager.getInstance().getString("gctc", "unreachable_message"),
                    80, 40, 1, 4));
            return;
        }

        if (respCode == SERVICE_SEARCH_ERROR) {
            markFailed();
            addWidget(new ScrollableList(getCanvas(),
                    LanguageManager.getInstance().getString("gctc", "error_title"),
                    LanguageManager.getInstance().getString("gctc", "search_message"),
                    80, 50, 1, 4));
            return;
        }

        // A normal completion that never captured a URL is treated the same as finding no records.
        if (respCode == SERVICE_SEARCH_NO_RECORDS || getServiceUrl() == null) {
            markFailed();
            addWidget(new ScrollableList(getCanvas(),
                    LanguageManager.getInstance().getString("gctc", "error_title"),
                    LanguageManager.getInstance().getString("gctc", "notfound_message"),
                    80, 55, 1, 4));
            return;
        }

        setItemResult(true);

        // Replace the URL scheme with "btspp"
        synchronized (this) {
            int schemeEnd = serviceUrl.indexOf("://");
            String suffix = schemeEnd != -1 ? serviceUrl.substring(schemeEnd) : serviceUrl;
            serviceUrl = new StringBuffer().append("btspp").append(suffix).toString();
        }

        // The worker starts only if none is running and the search was not cancelled.
        startConnectThread();
    }

    public final void run() {
        FolderListing folderListing;

        try {
            ObexClient client = new ObexClient();

            try {
                // A connection failure marks the step failed and ends the worker before the
                // listing is read.
                client.connect(getServiceUrl());
            } catch (Exception e) {
                markFailed();
                addWidget(new ScrollableList(getCanvas(), AppUtils.exceptionName(e),
                        new StringBuffer().append(LanguageManager.getInstance().getString("gctc", "connect_message")).append(e.getMessage()).toString(),
                        80, 65, 1, 4));
                return;
            }

            setItemResult(true);
            folderListing = null;

            try {
                // A listing failure is reported but does not mark the step failed. folderListing
                // stays null and is still passed on.
                folderListing = client.getCurrentFolderListing();
            } catch (Exception e) {
                addWidget(new ScrollableList(getCanvas(), AppUtils.exceptionName(e),
                        new StringBuffer().append(LanguageManager.getInstance().getString("gctc", "loading_message")).append(e.getMessage()).toString(),
                        80, 65, 1, 4));
            }

            setItemResult(true);
            // stopConnectThread sets connectThread to null, so a worker cancelled during the
            // connect sees the mismatch and disconnects instead of opening the page.
            if (getConnectThread() != Thread.currentThread()) { client.disconnect(); return; } // cancelled
            ServiceLocator.getDataService().attachConnection(client, folderListing);
            getCanvas().setPage(1, ServiceLocator.getDataService());
        } catch (Exception e) {
        } finally {
            synchronized (this) {
                connectThread = null;
            }
        }
    }

    protected final synchronized CommandBar getCommandBar() {
        // The command bar is created on first use, and the canvas is told about the new menu only
        // once.
        if (progressView == null) {
            progressView = new FastBackMenu(this);
            getCanvas().onMenuChanged(progressView);
        }
        return progressView;
    }

    private final synchronized Thread getConnectThread() {
        return connectThread;
    }

    private final synchronized String getServiceUrl() {
        return serviceUrl;
    }

    /**
     * Every failure path shares this step: set the result to false, switch to fast mode and
     * refresh the command bar.
     */
    private final void markFailed() {
        setItemResult(false);
        ((FastBackMenu) getCommandBar()).setFast(true);
        refreshCommandBar(true);
    }

    private final synchronized void startConnectThread() {
        if (connectThread == null && discoveryAgent != null) {
            connectThread = new Thread(this);
            connectThread.start();
        }
    }

    private final synchronized void stopConnectThread() {
        if (connectThread != null) {
            connectThread.interrupt();
            connectThread = null;
        }
    }
}
