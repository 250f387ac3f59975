var i18n = {
    en: {},
    fr: {
        "YeeLight Wi-Fi bulbs on the local network": "Ampoules Wi-Fi YeeLight du réseau local",
        "Leave empty to search the network.": "Laissez vide pour chercher sur le réseau.",
        "Bulb addresses (comma separated)": "Adresses des ampoules (séparées par des virgules)",
        "Searching bulbs...": "Recherche des ampoules...",
        "No bulb answered. Is LAN control enabled?": "Aucune ampoule n'a répondu. Le contrôle LAN est-il activé ?",
        "Bulbs found:": "Ampoules trouvées :", "Refresh": "Rafraîchissement"
    }
};
