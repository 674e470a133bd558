/*
 * Holds a process-wide online flag, which starts as false and is volatile so other threads see its
 * updates.
 */
package ke.co.ulizianowai.lumiapp.sms

object NetworkStateHolder {
    @Volatile
    var isOnline: Boolean = false
}
