package Entity;

import TAD.TRAD;

import javax.swing.JOptionPane;

/**
 * Ends a data access that can not go on: the message and its detail go to the error output and
 * to an error dialog, then an unchecked exception stops the caller (and the task running it).
 */
public class Suicide {

    public void commit(String message,String detail,TRAD env){
        String text = env.dict.get(message)+": "+detail;
        System.err.println("Suicide:"+text);
        JOptionPane.showMessageDialog(env.frame,text,env.dict.get("Error"),JOptionPane.ERROR_MESSAGE);
        throw new IllegalStateException(text);
    }
}
