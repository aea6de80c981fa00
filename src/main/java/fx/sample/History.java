/*
 * Deletes the history file that Home appends to and reads back.
 */
package fx.sample;

import cn.hutool.core.io.FileUtil;

import javafx.event.ActionEvent;

public class History {

    public  void del(ActionEvent actionEvent) {
        FileUtil.del(FileUtil.file(Home.tmpFile));
    }
}
