// Suppression rules for ad loads and shows, asked by SuppressionRulesProxy.
// rules: {"<adType>": {"<time parameter>": minimum milliseconds from it to currentTimeInMs}}, for example
// {"interstitial": {"appInstallTimeInMs": 86400000, "lastAdDismissedTimeInMs": 60000}}.
// params: the proxy's appInstallTimeInMs, currentLaunchTimeInMs, currentTimeInMs,
// lastAdDismissedTimeInMs and the custom properties. A parameter that is missing or null sets no limit.
function isAllowed(adType, rulesJson, paramsJson) {
    var rules = JSON.parse(rulesJson)[adType] || {};
    var params = JSON.parse(paramsJson);
    for (var name in rules) {
        var time = params[name];
        if (time !== undefined && time !== null && params.currentTimeInMs - time < rules[name]) {
            return false;
        }
    }
    return true;
}

function canLoadAd(adType, rulesJson, paramsJson, debug) {
    return isAllowed(adType, rulesJson, paramsJson);
}

function canShowAd(adType, rulesJson, paramsJson, debug) {
    return isAllowed(adType, rulesJson, paramsJson);
}
