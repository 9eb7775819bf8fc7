/*
 * Checks the agent store, the relation network list and the person form through MainActivity.
 * BackendSession supplies the signed-in user, the API and a stub whose failures and payments the
 * tests set. The store test follows an agent through a failed market load, search, purchase,
 * payment and the installed tab. It then builds its own AgentStoreViewModel to check that
 * switching tabs cancels a pending market load. Persons are seeded or read directly through
 * backend.api, so each UI step is confirmed against the data the stub stores.
 */
package com.ixvono.device.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ActivityScenario
import com.ixvono.device.MainActivity
import com.ixvono.device.TestSupport
import com.ixvono.device.await
import com.ixvono.device.data.api.CreatePersonReq
import com.ixvono.device.tap
import com.ixvono.device.ui.pages.agents.AgentStoreViewModel
import com.ixvono.device.waitForText
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J9 agent store, J10 relation network, J11 person form, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class StoreAndPeopleJobsTest {
    @get:Rule val backend = BackendSession()
    @get:Rule val rule = createEmptyComposeRule()

    @Before fun signIn() { backend.signIn() }

    /**
     * Waits until no node shows the text, for content that disappears only after filtering
     * recomposes.
     */
    private fun gone(text: String) = rule.await { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
    /**
     * Matches only the selectable tab node, so a card with the same text is not clicked, then
     * idles for recomposition.
     */
    private fun tab(label: String) { rule.onNode(hasText(label) and isSelectable()).performClick(); rule.waitForIdle() }
    /**
     * Reads the persons stored on the stub for this user, bypassing the UI.
     */
    private fun persons() = runBlocking { backend.api.listPersons() }.data!!

    @Test fun j9_agentStoreSearchesTheMarketPurchasesAndListsTheInstalledAgent() {
        ActivityScenario.launch(MainActivity::class.java).use { sc ->
            rule.tap("智能体商店")
            rule.waitForText("暂无智能体") // the installed tab, selected at first, lists nothing yet
            rule.onNodeWithText("会议助手").assertDoesNotExist()
            // Makes the agents request fail so the error message and retry path are exercised.
            backend.stub.failing = "GET agents"
            rule.tap("市场")
            rule.waitForText("服务繁忙，请稍后重试")
            backend.stub.failing = null
            rule.tap("重试")
            rule.waitForText("会议助手")
            // The only editable text node is the search box; typing filters out 会议助手 while 旅行规划
            // stays.
            rule.onNode(hasSetTextAction()).performTextInput("行程")
            gone("会议助手")
            rule.onNodeWithText("旅行规划").assertExists()
            rule.onNode(hasSetTextAction()).performTextClearance()

            rule.tap("写作润色")
            rule.waitForText("价格: ¥9.90 / 买断")
            rule.onNodeWithText("状态: 未购买").assertExists()
            rule.tap("购买")
            // The purchase creates exactly one order on the stub; await polls until it exists.
            rule.await { backend.stub.orderIds(backend.phone).size == 1 }
            // Unpaid, nothing is installed.
            sc.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            rule.tap("智能体商店")
            rule.waitForText("暂无智能体")
            // Marking the order paid on the stub is what makes the agent count as installed.
            backend.stub.markPaid(backend.stub.orderIds(backend.phone).single())
            tab("市场")
            // Two matches are expected, the tab label and the purchased card's badge.
            rule.await { rule.onAllNodesWithText("已安装").fetchSemanticsNodes().size == 2 } // the tab and the card
            tab("已安装")
            rule.waitForText("写作润色")
            rule.onNodeWithText("会议助手").assertDoesNotExist()
            sc.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            rule.tap("智能体商店") // it opens on the installed tab
            rule.waitForText("写作润色")
            rule.onNodeWithText("会议助手").assertDoesNotExist()

            // A market load still running when the installed tab is chosen leaves the installed list.
            val vm = AgentStoreViewModel(TestSupport.app)
            vm.selectTab(AgentStoreViewModel.Tab.MARKET); vm.selectTab(AgentStoreViewModel.Tab.INSTALLED)
            // The test waits until the market load's coroutine has finished or been cancelled,
            // leaving one child of the view model's job.
            rule.await { vm.viewModelScope.coroutineContext.job.children.count() == 1 } // only the network watch is left
            // The list then holds only the installed agent, not the market results.
            assertEquals(listOf("写作润色"), vm.uiState.value.agents.map { it.name })
        }
    }

    @Test fun j10_relationNetworkListsTheUsersPersons() {
        runBlocking {
            // Persons are created through the API before launch, so the page's first load shows
            // both.
            backend.api.createPerson(CreatePersonReq(name = "张三", relation = "family"))
            backend.api.createPerson(CreatePersonReq(name = "李四", relation = "work"))
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.tap("关系网")
            rule.waitForText("张三")
            // "2" is the person count, and the relation codes family and work appear as their
            // display labels.
            listOf("2", "家人", "李四", "同事").forEach { rule.onNodeWithText(it).assertExists() }
        }
    }

    @Test fun j11_personFormCreatesEditsAndDeletesAndRefusesAnEmptyName() {
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.tap("关系网")
            rule.waitForText("还没有认识的人")
            rule.tap("+")
            // Saving with an empty name shows an error and creates nothing on the stub.
            rule.tap("保存")
            rule.waitForText("称呼不能为空")
            assertEquals(0, persons().size)

            rule.onNodeWithText("称呼").performTextInput("王五")
            // The relation is typed as a raw code; the list shows its label, which the wait below
            // checks.
            rule.onNodeWithText("关系（family/work/school/friend/other）").performTextInput("friend")
            rule.tap("保存")
            rule.waitForText("朋友")

            rule.tap("王五")
            rule.waitForText("编辑联系人")
            // The edit form is prefilled with the stored relation code.
            rule.waitForText("friend")
            // The name field is found by its current text and cleared, then refilled through its
            // label.
            rule.onNodeWithText("王五").performTextClearance()
            rule.onNodeWithText("称呼").performTextInput("老王")
            rule.tap("保存")
            rule.waitForText("老王")
            // The stub holds one person with the new name and an unchanged relation.
            assertEquals(listOf("老王" to "friend"), persons().map { it.name to it.relation })

            rule.tap("老王")
            // Deleting returns to the empty list and removes the person from the stub.
            rule.tap("删除")
            rule.waitForText("还没有认识的人")
            assertEquals(0, persons().size)
        }
    }
}
