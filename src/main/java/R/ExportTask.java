/*
 * Timer task that reads the click count in rInteractive.eventCnt: one click exports through
 * dataTable, more clicks export through pc, then the count resets to zero.
 */
package R;

import java.util.TimerTask;

class ExportTask extends TimerTask {

    final RInteractive rInteractive;

    ExportTask(RInteractive rInteractive) {
        this.rInteractive = rInteractive;
    }

    @Override
    public void run() {
        if (rInteractive.eventCnt == 1) {
            rInteractive.dataTable.export();
        } else if (rInteractive.eventCnt > 1) {
            rInteractive.pc.export();
        }
        rInteractive.eventCnt = 0;
    }
}
