/*
 * Keeps a process-wide table of named HTML page templates, seeded with an empty "default" entry
 * and a "token-template" page, and lets callers look templates up by name or add and replace them.
 * The token page is one self-contained document with inline CSS and script, and its script works
 * only through an `evrevia` object that it calls but never defines, so whatever renders the page
 * must supply that object. Each action button hides the actions block and shows one form, and
 * back() hides all four forms and shows the actions block again. Each form's button sends its
 * inputs as an executeFunction call, in the contract's argument order. The lookup methods and both
 * parseTemplate overloads share the same static map, so a registration made anywhere is seen by
 * every later lookup, including replacement of the two built-in entries.
 */
package com.evrevia.core.wallet.families.ethereum;

import java.util.HashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static and there is no per-instance state, so all callers share the one template
 * table.
 */
public class EthContractSuits {

    /**
     * Maps template name to full template text. The static initializer fills it when the class
     * loads, and afterwards only the parseTemplate overloads change it; on a duplicate name they
     * overwrite the entry rather than keep the first.
     */
    static HashMap<String, String> suitTemplates = new HashMap<String, String>();

    static {
        // Maps "default" to the empty string, so getTemplate("default") and a lookup of a name
        // that was never registered both yield "", and a caller cannot tell the two apart from the
        // result alone.
        suitTemplates.put("default", "");

        // On load the script requests "balanceOf" for evrevia.getMyAddress(). An interval then
        // copies getLastResult("balanceOf").outputs.balance into #balance every 2000 ms, so the
        // figure appears once a result exists and keeps refreshing. getHistory runs once at load.
        // Each item's "tx" field is itself a JSON string that is parsed a second time. Only the
        // "Approval" and "Transfer" topics add a row, appended to the first element with class
        // "history", which is the one inside the actions block. Inserted values pass through
        // escapeHtml, which replaces & first so the entities it adds later are not escaped again;
        // for example a<b becomes a&lt;b.
        suitTemplates.put("token-template", "<!DOCTYPE html>\n" +
                "<style>\n" +
                "\n" +
                "body{\n" +
                "    background:aliceblue;\n" +
                "}\n" +
                "\n" +
                ".centered{\n" +
                "text-align: center;\n" +
                "}\n" +
                "\n" +
                "#balance {\n" +
                "margin-top:20px;\n" +
                "margin-bottom:20px;\n" +
                "font-size:2.4em;\n" +
                "text-align: center;\n" +
                "}\n" +
                "\n" +
                ".main-button{\n" +
                "width:50%;\n" +
                "margin:5px;\n" +
                "font-size:1.2em;\n" +
                "height:5vh;\n" +
                "}\n" +
                "\n" +
                ".invisible {\n" +
                "display:none;\n" +
                "}\n" +
                "\n" +
                "legend{\n" +
                "    margin-top:20px;\n" +
                "    margin-bottom:20px;\n" +
                "}\n" +
                "\n" +
                "form{\n" +
                "    font-size: 1.2em;\n" +
                "}\n" +
                "\n" +
                "form input{\n" +
                "    width:100%;\n" +
                "    height:40px;\n" +
                "}\n" +
                "\n" +
                "form input[type=\"button\"] {\n" +
                "    margin-top: 20px;\n" +
                "}\n" +
                ".back-button{\n" +
                "    margin-top: 20px;\n" +
                "    margin-bottom: 20px;\n" +
                "}\n" +
                "\n" +
                ".loading:after {\n" +
                "  content: '.';\n" +
                "  animation: dots 1s steps(5, end) infinite;\n" +
                "}\n" +
                "\n" +
                "@keyframes dots {\n" +
                "  0%, 20% {\n" +
                "    color: rgba(0,0,0,0);\n" +
                "    text-shadow:\n" +
                "      .25em 0 0 rgba(0,0,0,0),\n" +
                "      .5em 0 0 rgba(0,0,0,0);}\n" +
                "  40% {\n" +
                "    color: white;\n" +
                "    text-shadow:\n" +
                "      .25em 0 0 rgba(0,0,0,0),\n" +
                "      .5em 0 0 rgba(0,0,0,0);}\n" +
                "  60% {\n" +
                "    text-shadow:\n" +
                "      .25em 0 0 white,\n" +
                "      .5em 0 0 rgba(0,0,0,0);}\n" +
                "  80%, 100% {\n" +
                "    text-shadow:\n" +
                "      .25em 0 0 white,\n" +
                "      .5em 0 0 white;}}\n" +
                "\n" +
                "\n" +
                "/* RESPONSIVE ARROWS */\n" +
                "[class^=arr-]{\n" +
                "  border:       solid currentColor;\n" +
                "  border-width: 0 .2em .2em 0;\n" +
                "  display:      inline-block;\n" +
                "  padding:      .20em;\n" +
                "}\n" +
                ".arr-right {transform:rotate(-45deg);  -webkit-transform:rotate(-45deg);}\n" +
                ".arr-left  {transform:rotate(135deg);  -webkit-transform:rotate(135deg);}\n" +
                ".arr-up    {transform:rotate(-135deg); -webkit-transform:rotate(-135deg);}\n" +
                ".arr-down  {transform:rotate(45deg);   -webkit-transform:rotate(45deg);}\n" +
                "\n" +
                ".tx {\n" +
                "    padding: 15px;\n" +
                "    text-align: left;\n" +
                "    background: white;\n" +
                "    margin: 10px;\n" +
                "    box-shadow: 0px 0px 5px lightgray;\n" +
                "    font-size: 1.2em;\n" +
                "    color: gray;\n" +
                "}\n" +
                "\n" +
                ".smooth{\n" +
                "    font-size:1.2em;\n" +
                "    color:gray;\n" +
                "}\n" +
                "\n" +
                ".time-ago {\n" +
                "    text-align:right;\n" +
                "}\n" +
                "\n" +
                "</style>\n" +
                "\n" +
                "<body>\n" +
                "<div id=\"home\" class=\"centered\">\n" +
                "<div class=\"balance-header\">\n" +
                "<div id=\"balance\">\n" +
                "<span class=\"loading\"></span><span class=\"loading\"></span>\n" +
                "\n" +
                "\n" +
                "</div>\n" +
                "</div>\n" +
                "</div>\n" +
                "\n" +
                "<div id=\"actions\" class=\"centered\">\n" +
                "<input type='button' onClick='showSend()' class='main-button' value='Send'/>\n" +
                "<input type='button' onClick='showSendFrom()' class='main-button' value='Send From'/>\n" +
                "<input type='button' onClick='showApprove()' class='main-button' value='Approve'/>\n" +
                "<input type='button' onClick='showAllowance()' class='main-button' value='Allowance'/>\n" +
                "\n" +
                "\n" +
                "<div class=\"history\">\n" +
                "<legend class=\"smooth\">Transaction logs</legend>\n" +
                "</div>\n" +
                "\n" +
                "</div>\n" +
                "\n" +
                "<div id=\"send\" class=\"invisible\">\n" +
                "<input type='button' onClick='back()' class='back-button' value='Back'/>\n" +
                "<form>\n" +
                "<legend>Send <b>value</b> amount of tokens <b>to</b> address</legend>\n" +
                "To: <input type=\"text\" class=\"to\" name=\"to\"><br>\n" +
                "Value: <input type=\"text\" class=\"amount\" name=\"amount\"><br>\n" +
                "<input type=\"button\" onClick='sendTo()' value=\"Send\">\n" +
                "<div class=\"history\"></div>\n" +
                "\n" +
                "\n" +
                "\n" +
                "</form>\n" +
                "</div>\n" +
                "\n" +
                "<div id=\"send-from\" class=\"invisible\">\n" +
                "<input type='button' onClick='back()' class='back-button' value='Back'/>\n" +
                "<form>\n" +
                "<legend>Send <b>value</b> amount of tokens <b>from</b> address <b>to</b> address</legend>\n" +
                "From: <input type=\"text\" class=\"from\" name=\"from\"><br>\n" +
                "To: <input type=\"text\" class=\"to\" name=\"to\"><br>\n" +
                "Value: <input type=\"text\" class=\"amount\" name=\"amount\"><br>\n" +
                "<input type=\"button\" onClick='sendFromTo()' value=\"Send\">\n" +
                "</form>\n" +
                "</div>\n" +
                "\n" +
                "\n" +
                "<div id=\"approve\" class=\"invisible\">\n" +
                "<input type='button' onClick='back()' class='back-button' value='Back'/>\n" +
                "\n" +
                "<form>\n" +
                "<legend>Allow <b>spender</b> to withdraw from your account, multiple times, up to the <b>value</b> amount. If this function is called again it overwrites the current allowance with <b>value</b>.</legend>\n" +
                "Spender: <input type=\"text\" class=\"spender\" name=\"spender\"><br>\n" +
                "Amount: <input type=\"text\" class=\"amount\" name=\"amount\"><br>\n" +
                "<input type=\"button\" onClick='approve()' value=\"Approve\">\n" +
                "</form>\n" +
                "</div>\n" +
                "\n" +
                "<div id=\"allowance\" class=\"invisible\">\n" +
                "<input type='button' onClick='back()' class='back-button' value='Back'/>\n" +
                "\n" +
                "<form>\n" +
                "<legend>Returns the amount which <b>spender</b> is still allowed to withdraw from <b>owner</b></legend>\n" +
                "Owner: <input type=\"text\" class=\"owner\" name=\"owner\"><br>\n" +
                "Spender: <input type=\"text\" class=\"spender\" name=\"spender\"><br>\n" +
                "<input type=\"button\" onClick='allowance()' value=\"Allowance\">\n" +
                "</form>\n" +
                "</div>\n" +
                "\n" +
                "</body>\n" +
                "\n" +
                "<script type=\"text/javascript\">\n" +
                "\n" +
                "evrevia.executeFunction(\"balanceOf\", \"0.00\", [evrevia.getMyAddress()]);\n" +
                "\n" +
                "function getBalance() {\n" +
                "result = JSON.parse(evrevia.getLastResult(\"balanceOf\"));\n" +
                "document.getElementById(\"balance\").textContent = result.outputs.balance;\n" +
                "}\n" +
                "\n" +
                "function showSend() {\n" +
                "document.getElementById(\"send\").style.display = \"block\";\n" +
                "document.getElementById(\"actions\").style.display = \"none\";\n" +
                "history = JSON.stringify(JSON.parse(evrevia.getResults(\"transfer\")),null, 2);\n" +
                "\n" +
                "document.getElementById(\"send\").getElementsByClassName(\"history\")[0].textContent = evrevia.getResults(\"transfer\");\n" +
                "}\n" +
                "\n" +
                "function showApprove() {\n" +
                "document.getElementById(\"approve\").style.display = \"block\";\n" +
                "document.getElementById(\"actions\").style.display = \"none\";\n" +
                "}\n" +
                "\n" +
                "function showSendFrom() {\n" +
                "document.getElementById(\"send-from\").style.display = \"block\";\n" +
                "document.getElementById(\"actions\").style.display = \"none\";\n" +
                "}\n" +
                "\n" +
                "function showAllowance() {\n" +
                "document.getElementById(\"allowance\").style.display = \"block\";\n" +
                "document.getElementById(\"actions\").style.display = \"none\";\n" +
                "}\n" +
                "\n" +
                "function back() {\n" +
                "document.getElementById(\"send\").style.display = \"none\";\n" +
                "document.getElementById(\"approve\").style.display = \"none\";\n" +
                "document.getElementById(\"allowance\").style.display = \"none\";\n" +
                "document.getElementById(\"send-from\").style.display = \"none\";\n" +
                "document.getElementById(\"actions\").style.display = \"block\";\n" +
                "}\n" +
                "\n" +
                "function sendTo() {\n" +
                "    to = document.getElementById(\"send\").getElementsByClassName(\"to\")[0].value;\n" +
                "    amount = document.getElementById(\"send\").getElementsByClassName(\"amount\")[0].value;\n" +
                "    evrevia.executeFunction(\"transfer\", \"0.00\", [to, amount]);\n" +
                "}\n" +
                "\n" +
                "function sendFromTo(){\n" +
                "    to = document.getElementById(\"send-from\").getElementsByClassName(\"to\")[0].value;\n" +
                "    from = document.getElementById(\"send-from\").getElementsByClassName(\"from\")[0].value;\n" +
                "    amount = document.getElementById(\"send-from\").getElementsByClassName(\"amount\")[0].value;\n" +
                "    evrevia.executeFunction(\"transferFrom\", \"0.00\", [from, to, amount]);   \n" +
                "}\n" +
                "\n" +
                "function approve(){\n" +
                "    spender = document.getElementById(\"approve\").getElementsByClassName(\"spender\")[0].value;\n" +
                "    amount = document.getElementById(\"approve\").getElementsByClassName(\"amount\")[0].value;\n" +
                "    evrevia.executeFunction(\"approve\", \"0.00\", [spender, amount]);   \n" +
                "}\n" +
                "\n" +
                "function allowance(){\n" +
                "    owner = document.getElementById(\"allowance\").getElementsByClassName(\"owner\")[0].value;\n" +
                "    spender = document.getElementById(\"allowance\").getElementsByClassName(\"spender\")[0].value;\n" +
                "    evrevia.executeFunction(\"allowance\", \"0.00\", [owner, spender]);   \n" +
                "}\n" +
                "\n" +
                "var myVar = setInterval(function(){ getBalance() }, 2000);\n" +
                "\n" +
                "\n" +
                "approveTemplate = \"<div class='tx'><div class='approved-tx'>Approved {value} tokens to {spender}</div><div class='time-ago'>{timestamp}</div></div>\";\n" +
                "\n" +
                "sendTemplate = \"<div class='tx'><div class='send-tx'>Sent {value} tokens to {to}</div><div class='time-ago'>{timestamp}</div></div>\";\n" +
                "sendFromTemplate = \"<div class='tx'><div class='send-from-tx'>Sent {value} tokens from {from} to {to}</div><div class='time-ago'>{timestamp}</div></div>\";\n" +
                "\n" +
                "\n" +
                "function escapeHtml(text) {\n" +
                "    return String(text).replace(/&/g, \"&amp;\").replace(/</g, \"&lt;\").replace(/>/g, \"&gt;\").replace(/\"/g, \"&quot;\").replace(/'/g, \"&#39;\");\n" +
                "}\n" +
                "\n" +
                "function getHistory() {\n" +
                "    txs = evrevia.getTransactions();\n" +
                "    txsJSON = JSON.parse(txs);\n" +
                "\n" +
                "    for (var i=0; i<txsJSON.length; i++) {\n" +
                "        txJSON = txsJSON[i];\n" +
                "        tx = JSON.parse(txJSON[\"tx\"]);\n" +
                "        if (txJSON[\"logs\"][\"topic\"] == \"Approval\") {\n" +
                "            spender = evrevia.formatAddress(txJSON[\"logs\"][\"logs\"][\"_spender\"]);\n" +
                "            document.getElementsByClassName(\"history\")[0].innerHTML += approveTemplate.replace(\"{spender}\", escapeHtml(spender)).replace(\"{value}\", escapeHtml(txJSON[\"logs\"][\"logs\"][\"_value\"])).replace(\"{timestamp}\", escapeHtml(evrevia.formatTime(tx[\"timestamp\"])));\n" +
                "        } else if (txJSON[\"logs\"][\"topic\"] == \"Transfer\") {\n" +
                "            to = evrevia.formatAddress(txJSON[\"logs\"][\"logs\"][\"_to\"]);\n" +
                "            document.getElementsByClassName(\"history\")[0].innerHTML += sendTemplate.replace(\"{to}\", escapeHtml(to)).replace(\"{value}\", escapeHtml(txJSON[\"logs\"][\"logs\"][\"_value\"])).replace(\"{timestamp}\", escapeHtml(evrevia.formatTime(tx[\"timestamp\"])));\n" +
                "        }\n" +
                "    }\n" +
                "}\n" +
                "\n" +
                "getHistory();\n" +
                "\n" +
                "</script>\n");
    }

    /**
     * Returns the stored text for a registered name and "" otherwise. A name mapped to null
     * through parseTemplate(String, String) returns null, because containsKey is true for it.
     */
    public static String getTemplate(String name) {
        // For example "token-template" yields the whole page document, while an unknown name such
        // as "missing" yields "" instead of null.
        return suitTemplates.containsKey(name) ? suitTemplates.get(name) : "";
    }

    /**
     * Returns the map's live key-set view, not a copy. Names registered later appear in it, and
     * removing a name through the returned set removes that template from the table. Iterating it
     * while parseTemplate adds a new name can throw ConcurrentModificationException.
     */
    public static Set<String> getTemplateNames() {
         return suitTemplates.keySet();
    }

    /**
     * Reads "name" and then "template" from the object and registers the pair. If either key is
     * missing, getString throws JSONException before put runs, so the table is left unchanged. An
     * existing entry with the same name, including "token-template", is replaced.
     */
    public static void parseTemplate(JSONObject obj) throws JSONException {
        String name = obj.getString("name");
        String template = obj.getString("template");
        // Keys are the raw name strings, so names that differ only in case or in surrounding
        // spaces become separate templates.
        suitTemplates.put(name , template);
    }

    /**
     * Registers the text under the name with no checks. Unlike the JSON overload it accepts null
     * for either argument, since HashMap permits a null key and null values, and it also
     * overwrites any earlier entry with that name.
     */
    public static void parseTemplate(String name, String template) {
        suitTemplates.put(name , template);
    }
}
