/*
 * Builds the app's whole Compose UI from the view model's state flows. While a site is being
 * edited or created, only a full-screen editor is shown. Otherwise a scaffold offers tabs, with a
 * bottom bar on compact widths and a side rail on wider ones. The Servers tab pairs the site list
 * with a file browser in a list-detail layout. Snackbar messages and connection events arrive
 * through model flows collected in launched effects, and a trust dialog appears over the tabs
 * whenever the model holds a pending request.
 */
package org.zenvono.app

import android.Manifest
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.adaptive.ExperimentalMaterial3AdaptiveApi
import androidx.compose.material3.adaptive.currentWindowAdaptiveInfo
import androidx.compose.material3.adaptive.layout.AnimatedPane
import androidx.compose.material3.adaptive.layout.ListDetailPaneScaffoldRole
import androidx.compose.material3.adaptive.navigation.NavigableListDetailPaneScaffold
import androidx.compose.material3.adaptive.navigation.rememberListDetailPaneScaffoldNavigator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.window.core.layout.WindowWidthSizeClass
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3AdaptiveApi::class)
@Composable
fun ZenvonoRoot(model: AppModel = viewModel()) {
    // Each flow is collected only while the lifecycle is at least started, so the UI stops
    // receiving updates in the background and reads the latest value on return.
    val sites by model.sites.collectAsStateWithLifecycle()
    val transfers by model.transfers.collectAsStateWithLifecycle()
    val activeCount by model.activeCount.collectAsStateWithLifecycle()
    val browser by model.browser.collectAsStateWithLifecycle()
    val connecting by model.connecting.collectAsStateWithLifecycle()
    val trust by model.trust.collectAsStateWithLifecycle()
    val log by model.log.collectAsStateWithLifecycle()

    // The tab is saved with rememberSaveable, so the selected tab survives rotation and activity
    // recreation.
    var tab by rememberSaveable { mutableStateOf(Tab.Servers) }
    // Unlike the tab, the editor target uses plain remember, so an open editor is not restored
    // after the activity is recreated.
    var editor by remember { mutableStateOf<EditorTarget?>(null) }
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // The permission result callback is empty, so a grant or a denial is not acted on here.
    val notificationPermissionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }

    // The Unit key makes this run once for as long as the root stays composed. POST_NOTIFICATIONS
    // is a runtime permission only from API 33, so older devices skip the request.
    LaunchedEffect(Unit) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
    LaunchedEffect(Unit) {
        // showSnackbar suspends until the snackbar is dismissed, so messages appear one at a time
        // in arrival order. This effect is declared before the editor's early return, so it keeps
        // collecting while the editor is open.
        model.messages.collect { snackbarHostState.showSnackbar(it) }
    }

    // The navigator is created before the early return, so its pane state survives opening and
    // closing the editor. Its String content key receives the values emitted by model.connected.
    val navigator = rememberListDetailPaneScaffoldNavigator<String>()
    // Bring up the detail pane whenever a connection is established.
    LaunchedEffect(Unit) {
        model.connected.collect { navigator.navigateTo(ListDetailPaneScaffoldRole.Detail, it) }
    }

    // Copying the delegated state into a local val lets the null check smart-cast it.
    val target = editor
    if (target != null) {
        // While the editor is shown, system back closes the editor instead of leaving the
        // activity.
        BackHandler { editor = null }
        Box {
            Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                SiteEditor(
                    model = model,
                    existing = (target as? EditorTarget.Edit)?.site,
                    onClose = { editor = null },
                )
            }
            // The editor's messages (a key that can't be read, a failed save) show over it.
            SnackbarHost(snackbarHostState, Modifier.align(Alignment.BottomCenter))
        }
        // Returning here skips the scaffold and the trust dialog. A trust request that arrives
        // while the editor is open is shown only after the editor closes.
        return
    }

    // WindowWidthSizeClass.COMPACT covers widths under 600dp, which are typically phones in
    // portrait.
    val compact = currentWindowAdaptiveInfo()
        .windowSizeClass.windowWidthSizeClass == WindowWidthSizeClass.COMPACT
    // Passing WindowWidthSizeClass-independent WindowInsets(0) as contentWindowInsets gives the
    // content no system-bar insets, so the padding it receives comes from the scaffold's own bars.
    Scaffold(
        snackbarHost = { SnackbarHost(snackbarHostState) },
        bottomBar = {
            if (compact) {
                NavigationBar {
                    Tab.entries.forEach { item ->
                        NavigationBarItem(
                            selected = tab == item,
                            onClick = { tab = item },
                            icon = { TabIcon(activeCount, item) },
                            label = { Text(item.label) },
                            modifier = Modifier.testTag("tab_${item.label}"),
                        )
                    }
                }
            }
        },
        containerColor = MaterialTheme.colorScheme.background,
        contentWindowInsets = WindowInsets(0),
    ) { padding ->
        Row(
            modifier = Modifier
                .padding(padding)
                .consumeWindowInsets(padding),
            verticalAlignment = Alignment.Top,
        ) {
            // This condition is the inverse of the bottom bar's, so exactly one of the navigation
            // bar or the rail is shown.
            if (!compact) {
                NavigationRail {
                    Tab.entries.forEach { item ->
                        NavigationRailItem(
                            selected = tab == item,
                            onClick = { tab = item },
                            icon = { TabIcon(activeCount, item) },
                            label = { Text(item.label) },
                            modifier = Modifier.testTag("tab_${item.label}"),
                        )
                    }
                }
            }
            // Weight 1f gives the tab content all the width left over after the rail.
            Box(modifier = Modifier.weight(1f)) {
                when (tab) {
                    Tab.Servers -> NavigableListDetailPaneScaffold(
                        navigator = navigator,
                        listPane = {
                            AnimatedPane {
                                SitesPane(
                                    sites = sites,
                                    connecting = connecting,
                                    onConnect = { site -> model.connect(site.id) },
                                    onNew = { editor = EditorTarget.New },
                                    onEdit = { site -> editor = EditorTarget.Edit(site) },
                                    onDelete = { site -> model.deleteSite(site) },
                                    onDuplicate = { site -> model.duplicate(site) },
                                )
                            }
                        },
                        detailPane = {
                            AnimatedPane {
                                // This is a local copy for smart casting. Until a connection
                                // produces a browser state, the detail pane shows a prompt
                                // instead.
                                val current = browser
                                if (current == null) {
                                    Box(
                                        modifier = Modifier.fillMaxSize(),
                                        contentAlignment = Alignment.Center,
                                    ) {
                                        Text(
                                            "Choose a server to browse its files.",
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        )
                                    }
                                } else {
                                    // When both panes are visible side by side, the navigator
                                    // cannot go back, so onBack is null. Otherwise navigateBack is
                                    // a suspend call and is launched in the composition's scope.
                                    BrowserPane(
                                        model = model,
                                        state = current,
                                        onBack = if (navigator.canNavigateBack()) {
                                            { scope.launch { navigator.navigateBack() } }
                                        } else null,
                                    )
                                }
                            }
                        },
                    )
                    Tab.Transfers -> TransfersScreen(model, transfers)
                    // The log screen receives whether a browser session currently exists.
                    Tab.Log -> LogScreen(model, log, browser != null)
                    Tab.About -> AboutScreen(model.version())
                }
            }
        }
    }

    // The dialog is composed after the scaffold, so it draws over it. Choosing edit dismisses the
    // request first, then opens the editor for the site whose id matches. If no site matches, only
    // the dismissal happens.
    trust?.let { request ->
        TrustDialog(
            request = request,
            onAccept = { model.acceptTrust() },
            onDismiss = { model.dismissTrust() },
            onEdit = {
                model.dismissTrust()
                sites.firstOrNull { it.id == request.siteId }?.let { site ->
                    editor = EditorTarget.Edit(site)
                }
            },
        )
    }
}

/**
 * The badge appears only on the Transfers tab, and only while the active count is above zero. For
 * example, a count of 3 shows a "3" badge, while a count of 0 shows the plain icon.
 */
@Composable
private fun TabIcon(activeCount: Int, tab: Tab) {
    if (tab == Tab.Transfers && activeCount > 0) {
        BadgedBox(badge = { Badge { Text(activeCount.toString()) } }) {
            Icon(tab.icon, contentDescription = tab.label)
        }
    } else {
        Icon(tab.icon, contentDescription = tab.label)
    }
}

/** The launcher activity: the whole UI is [ZenvonoRoot]. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The root's default viewModel() argument scopes the model to this activity, so the model
        // outlives configuration changes.
        setContent { MaterialTheme { ZenvonoRoot() } }
    }
}
