package ke.co.ulizianowai.lumiapp.sms

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * App-wide scope for work that must finish after the screen that started it has closed.
 */
object LumiBackgroundScope : CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.IO)
